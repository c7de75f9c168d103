/*
 * Sets up process-wide services when the application starts: crash reporting, RxJava assembly
 * tracking, both HTTP clients, stored preferences and the Room database. It then publishes prefs
 * and db through the companion object for the lazy accessors in AppKt.
 */
package com.talrovan.Intelsys

import android.arch.persistence.room.Room
import android.content.Context
import android.support.multidex.MultiDexApplication
import com.akaita.java.rxjava2debug.RxJava2Debug
import com.crashlytics.android.Crashlytics
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.models.AppDatabase
import io.fabric.sdk.android.Fabric

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        Fabric.with(this, Crashlytics())

        // Helps with debugging RxJava
        RxJava2Debug.enableRxJava2AssemblyTracking(arrayOf("com.intelligentsystems.skyfms"))
        prefs = Prefs(applicationContext)
        HttpApi.init(this)
        com.talrovan.Intelsys.geocode.HttpApi.init(this)

        // Any schema version change without a migration drops and recreates the tables, losing the
        // stored rows.
        db = Room.databaseBuilder(this, AppDatabase::class.java, AppDatabase.NAME)
            .fallbackToDestructiveMigration()
            .build()

    }

    companion object {
        var prefs: Prefs? = null
        var db: AppDatabase? = null
    }
}
