package com.web2native

import android.content.Context
import android.content.Intent

/**
 * The connect service's handler: whatever receives a notification sets [notificationPending],
 * and [showConversation] opens the conversation through [conversationIntent].
 */
class OrufyConnectHandlerUtil(private val conversationIntent: Intent) {
    @Volatile
    var notificationPending: Boolean = false

    /** True while a received notification waits to be shown. */
    fun pendingNotification(): Boolean = notificationPending

    /** Opens the conversation view from [context] and clears the pending notification. */
    fun showConversation(context: Context) {
        notificationPending = false
        context.startActivity(conversationIntent)
    }
}
