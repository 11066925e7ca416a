package com.google.firebase.messaging

import android.content.Context
import java.util.UUID

/**
 * Stands in for the Firebase Cloud Messaging client, which the registries here do not serve. It
 * holds only the one call PushNotificationHelper makes: a registration token for the sender, made
 * once and then kept in the stand-in's own preferences, handed to the listener.
 */
object FirebaseMessaging {
    private const val PREFS_NAME = "fcm_stand_in"

    fun fetchToken(context: Context, senderId: String, onToken: (String) -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "token.$senderId"
        // Hex only, so the token travels unchanged inside the app's '&'-joined payload.
        val token = prefs.getString(key, null)
            ?: "$senderId:${UUID.randomUUID().toString().replace("-", "")}".also {
                prefs.edit().putString(key, it).apply()
            }
        onToken(token)
    }
}
