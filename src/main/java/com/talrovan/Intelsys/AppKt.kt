/*
 * Lazy top-level shortcuts to App's prefs and db; reading either before App.onCreate throws.
 */
@file:JvmName("AppKt")

package com.talrovan.Intelsys

import com.talrovan.Intelsys.models.AppDatabase

val prefs: Prefs by lazy { App.prefs!! }

val db: AppDatabase by lazy { App.db!! }
