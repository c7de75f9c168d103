/*
 * Wraps the app's private SharedPreferences file in typed properties: each getter reads the stored
 * value or a default, and each setter writes one key asynchronously with apply(). The login
 * properties depend on each other: the password setter keeps the value in memory and stores it
 * only while rememberMe is on, and turning rememberMe off removes the stored password. A device
 * UUID is created on first request and reused afterwards.
 */
package com.talrovan.Intelsys

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Prefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var lastUsername: String?
        get() = prefs.getString(KEY_LAST_USERNAME, null)
        set(lastUsername) = prefs.edit().putString(KEY_LAST_USERNAME, lastUsername).apply()

    /**
     * Without rememberMe the password is kept in memory for this process only; the stored one is
     * cleared.
     */
    private var sessionPassword: String? = null

    /**
     * Reads the in-memory password first, so a password set in this process wins over one stored
     * earlier.
     */
    var lastPassword: String?
        get() = sessionPassword ?: prefs.getString(KEY_LAST_PASSWORD, null)
        set(lastPassword) {
            sessionPassword = lastPassword
            // With rememberMe off this puts null, which removes the key from the file.
            prefs.edit().putString(KEY_LAST_PASSWORD, lastPassword?.takeIf { rememberMe }).apply()
        }

    /**
     * Turning it off also clears the stored password.
     */
    var rememberMe: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER, false)
        set(value) = prefs.edit().putBoolean(KEY_REMEMBER, value)
                .apply { if (!value) remove(KEY_LAST_PASSWORD) }.apply()

    /**
     * -1 marks that no map type is saved; the getter returns only positive stored values and null
     * otherwise.
     */
    var mapType: Int?
        get() {
            val type = prefs.getInt(KEY_MAP_TYPE, -1)
            return if (type > 0) type else null
        }
        set(mapType) = prefs.edit().putInt(KEY_MAP_TYPE, mapType ?: -1).apply()

    var autoRefresh: Boolean
        get() = prefs.getBoolean(KEY_AUTO_REFRESH, autoRefreshDefault)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_REFRESH, value).apply()

    var showPlaces: Boolean
        get() = prefs.getBoolean(KEY_SHOW_PLACES, showPlacesDefault)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_PLACES, value).apply()

    var showRemoved: Boolean
        get() = prefs.getBoolean(KEY_SHOW_REMOVED, showRemovedDefault)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_REMOVED, value).apply()

    var showLabelsAlways: Boolean
        get() = prefs.getBoolean(KEY_ALWAYS_LABELS, alwaysLabelsDefault)
        set(value) = prefs.edit().putBoolean(KEY_ALWAYS_LABELS, value).apply()

    var fcmTokenSent: Boolean
        get() = prefs.getBoolean(KEY_FCM_SENT, false)
        set(value) = prefs.edit().putBoolean(KEY_FCM_SENT, value).apply()

    private fun setUuid(uuid: String) {
        prefs.edit().putString(KEY_UUID, uuid).apply()
    }

    /**
     * Persists the value before returning it, so each later getUuid call finds and returns the
     * same value.
     */
    private fun createNewUUID(): String {
        val newUuid = UUID.randomUUID().toString()
        setUuid(newUuid)
        return newUuid
    }

    fun getUuid(): String {
        // Only generate and store a new UUID when none has been saved yet
        return prefs.getString(KEY_UUID, null) ?: createNewUUID()
    }

    companion object {
        const val PREFERENCES_NAME = "MYPREFS"

        private const val autoRefreshDefault = false
        private const val showPlacesDefault = true
        private const val showFencesDefault = true
        private const val showRemovedDefault = false
        private const val alwaysLabelsDefault = false

        private const val KEY_LAST_USERNAME = "key_user"
        private const val KEY_LAST_PASSWORD = "key_password"
        private const val KEY_REMEMBER = "key_remember_me"
        private const val KEY_MAP_TYPE = "map_type"

        private const val KEY_AUTO_REFRESH = "pref_key_auto_refresh"
        private const val KEY_SHOW_PLACES = "pref_key_show_places"
        private const val KEY_SHOW_REMOVED = "pref_key_show_removed"
        private const val KEY_ALWAYS_LABELS = "pref_key_always_show_labels"
        private const val KEY_FCM_SENT = "fcm_sent"
        private const val KEY_UUID = "uuid"
    }
}
