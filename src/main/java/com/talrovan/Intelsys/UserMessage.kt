package com.talrovan.Intelsys

import android.support.annotation.StringRes

/**
 * Message for the user, holding literal text or a string resource id, plus its type.
 */
data class UserMessage(val text: String? = null,
                       @StringRes val textRes: Int? = null,
                       val type: UserMessageType)
