package com.talrovan.Intelsys.extensions

import android.app.Activity
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.talrovan.Intelsys.UserMessage
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Runs the block only when every argument is non-null; otherwise returns null.
 */
inline fun <T1 : Any, T2 : Any, R> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? =
        if (p1 != null && p2 != null) block(p1, p2) else null

inline fun <T1 : Any, T2 : Any, T3 : Any, R> safeLet(p1: T1?, p2: T2?, p3: T3?, block: (T1, T2, T3) -> R?): R? =
        if (p1 != null && p2 != null && p3 != null) block(p1, p2, p3) else null

/**
 * The literal text wins over the string resource; a message with neither gives null.
 */
fun Context.getString(message: UserMessage): String? =
        message.text ?: message.textRes?.let { getString(it) }

fun Activity.hideKeyboard() {
    val view = currentFocus ?: View(this)
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Emits only changed values, on the main thread, until the owner's lifecycle ends.
 */
fun <T> LifecycleOwner.rxDistinctValueWatchUI(observable: Observable<T>): Observable<T> =
        observable.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
