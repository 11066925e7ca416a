/*
 * Starts the app's Compose UI and, on creation, settles notification permission before asking
 * PushNotificationHelper to refresh the FCM token. The refresh runs at once when no grant is
 * needed or one already exists. Otherwise it runs only after the user grants the runtime request,
 * so a denial leaves the token unrefreshed.
 */
package com.elmebex.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The granted flag alone decides whether the token
     * refresh happens.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) PushNotificationHelper.refreshFcmTokenIfConfigured(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs on every onCreate, including recreation after a configuration change, so the
        // refresh or the permission request can repeat.
        requestNotificationPermissionIfNeeded()
        setContent {
            ElmeBexApp()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
        // notifications need no grant, so nothing is requested and the token is refreshed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PushNotificationHelper.refreshFcmTokenIfConfigured(this)
            return
        }
        // Permission was already granted on API 33 or later, so the token is refreshed without
        // launching the request.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            PushNotificationHelper.refreshFcmTokenIfConfigured(this)
            return
        }
        // The result arrives later in the launcher callback. If the user denies, or the system
        // stops showing the dialog after repeated denials, granted is false and nothing is
        // refreshed.
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
