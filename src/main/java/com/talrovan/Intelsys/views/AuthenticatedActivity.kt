/*
 * Base activity for screens that need a signed-in session: on creation it listens to HttpApi's
 * invalid-session stream and sends the user to LoginActivity whenever it emits. It also inflates a
 * shared options menu with logout, support, settings and privacy-policy entries. Logout wipes
 * saved credentials and cookies, resets push-token state and repository data on a background
 * thread, clears ClientConfig's cache, and then leaves through the same navigateToLogin path used
 * for an expired session.
 */
package com.talrovan.Intelsys.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.firebase.iid.FirebaseInstanceId
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.models.places.PlacesRepository
import com.talrovan.Intelsys.prefs
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Checks whenever a new request fails because the user is not authenticated and returns him to the login screen, if
 * that is the case.
 */
abstract class AuthenticatedActivity : UserMessagesActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Work is subscribed on the computation scheduler, but the callback moves to the main
        // thread because it starts an activity; bindToLifecycle drops the subscription when this
        // activity's lifecycle ends.
        HttpApi.isInvalidSession().subscribeOn(Schedulers.computation())
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                navigateToLogin()
            }
    }

    private fun logout() {
        // With both values null, LoginActivity.initForm finds no lastUsername and leaves the
        // username field empty.
        prefs.lastPassword = null
        prefs.lastUsername = null
        HttpApi.clearCookies()

        // This is reset before the instance id is deleted below, so the flag no longer claims a
        // token was delivered.
        prefs.fcmTokenSent = false
        // deleteInstanceId and the token read are blocking Firebase calls, so they run with the
        // repository clearing on a plain thread; navigateToLogin does not wait for this thread.
        thread {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
                FirebaseInstanceId.getInstance().token
            } catch (e: IOException) {
                // Without a network the instance id stays; the repositories are cleared all the same.
            }

            CarsRepository.clearData()
            PlacesRepository.clearData()
        }

        ClientConfig.clearCache()

        navigateToLogin()
    }

    protected fun navigateToLogin() {
        val intent = Intent(applicationContext, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the current task, so Back cannot return to an
        // authenticated screen after logout or session loss.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_authenticated, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Every handled entry returns true to consume the selection; unknown ids fall through
            // to the superclass.
            R.id.authenticated_menu_action_logout -> {
                logout()
                return true
            }
            R.id.authenticated_menu_action_support -> {
                startActivity(Intent(this, SupportActivity::class.java))
                return true
            }
            R.id.authenticated_menu_action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            R.id.authenticated_menu_action_privacy_policy -> {
                // The URL arrives asynchronously, and a blank value shows the generic
                // unknown-error message instead of opening a viewer; the lifecycle binding drops a
                // result that arrives after the activity ends.
                ClientConfig.getPrivacyPolicyUrl().bindToLifecycle(this)
                    .subscribe { url ->
                        if (url.isNotBlank()) {
                            startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(url)
                            })
                        } else {
                            UserMessaging.sendError(R.string.common_error_unknown)
                        }
                    }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
