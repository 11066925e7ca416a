/*
 * At app process start, creates the notification channel first, then has the helper refresh the
 * FCM token.
 */
package com.elmebex.mobile

import android.app.Application

class ElmeBexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushNotificationHelper.createNotificationChannel(this)
        PushNotificationHelper.refreshFcmTokenIfConfigured(this)
    }
}
