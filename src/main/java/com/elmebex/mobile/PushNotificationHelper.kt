package com.elmebex.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps the push token the app sends as "fcm" with every request, and the channel pushes are
 * posted on.
 */
object PushNotificationHelper {
    /**
     * Android keys a channel's user settings to this id, so changing it creates a separate
     * channel.
     */
    private const val CHANNEL_ID = "elmebex_messages"
    private const val PREFS_NAME = "elmebex_android"
    private const val PREF_FCM_TOKEN = "elmebex.fcmToken"

    fun createNotificationChannel(context: Context) {
        // Channels exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel that already exists does not fail, so this can run on every start.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Push is off while any Firebase setting in strings.xml is blank; the stored token then stays
     * as it was, blank on a fresh install, and requests carry no fcm field.
     */
    fun refreshFcmTokenIfConfigured(context: Context) {
        // All four must be set. The sender id is also the one the token is fetched for.
        val settings = listOf(
            R.string.google_app_id,
            R.string.gcm_defaultSenderId,
            R.string.project_id,
            R.string.google_api_key
        ).map { context.getString(it) }
        if (settings.any { it.isBlank() }) return
        // The token is trimmed before it is stored, and apply writes it in the background.
        FirebaseMessaging.fetchToken(
            context = context,
            senderId = context.getString(R.string.gcm_defaultSenderId)
        ) { token ->
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_FCM_TOKEN, token.trim())
                .apply()
        }
    }

    /**
     * Gives "" when no token has been stored.
     */
    fun storedToken(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_FCM_TOKEN, "")
            .orEmpty()
    }
}
