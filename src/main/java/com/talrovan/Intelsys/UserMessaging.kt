/*
 * Process-wide channel for user-facing messages: any code can send text or a string resource as a
 * normal message or an error, and observers of getAll receive them.
 */
package com.talrovan.Intelsys

import android.support.annotation.StringRes
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object UserMessaging {

    /**
     * A PublishSubject replays nothing, so messages sent while nobody is subscribed are lost.
     */
    private val messagesSubject = PublishSubject.create<UserMessage>()

    fun sendMessage(message: String) {
        messagesSubject.onNext(UserMessage(text = message, type = UserMessageType.NORMAL))
    }

    fun sendMessage(@StringRes message: Int) {
        messagesSubject.onNext(UserMessage(textRes = message, type = UserMessageType.NORMAL))
    }

    fun sendError(message: String) {
        messagesSubject.onNext(UserMessage(text = message, type = UserMessageType.ERROR))
    }

    fun sendError(@StringRes message: Int) {
        messagesSubject.onNext(UserMessage(textRes = message, type = UserMessageType.ERROR))
    }

    fun getAll(): Observable<UserMessage> {
        return messagesSubject
    }

}
