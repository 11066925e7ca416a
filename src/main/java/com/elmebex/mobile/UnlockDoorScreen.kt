/*
 * Sends the device's last known coordinates to the server to unlock the door, and shows the
 * server's reply or an error as a single line of text. The button first checks whether either
 * location permission is granted. If one is, it runs the unlock lambda directly; if not, it runs
 * the permission launcher, whose callback runs the same lambda. Two remembered states drive the
 * screen: isUnlocking disables the button and shows a spinner while a request is in flight, and
 * message holds the feedback text. A session that the server reports as invalidated is passed to
 * SessionViewModel instead of being shown.
 */
package com.elmebex.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Both permissions are requested together, and having either one is enough, so a device that
 * grants only coarse location can still try to unlock.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * Unlocks the centre's door: the server opens it only for a device close enough to the centre,
 * so the request carries the device's location, and needs the location permission first.
 */
@Composable
fun UnlockDoorScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    // The Application context is used for the permission check, the location manager and the API
    // call.
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    // These are remembered only across recompositions, so a configuration change resets the
    // spinner and the message.
    val isUnlocking = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    // The button and the permission callback share this lambda, so both paths reach the server the
    // same way. The location is read on the main thread before any coroutine starts.
    val unlockWithLocation = {
        val location = lastKnownLocation(appContext)
        if (location == null) {
            // A null location means no enabled provider holds a fix, so no request is made.
            message.value = "The device's location is not available. Turn location on and try again."
        } else {
            // The request runs in the composition's scope, so it is cancelled if the screen leaves
            // composition.
            scope.launch {
                isUnlocking.value = true
                // The previous reply is cleared so that it does not sit next to the spinner.
                message.value = ""
                try {
                    // Whatever text the server returns, whether it unlocked the door or refused
                    // because the device is too far away, becomes the on-screen message.
                    message.value = ElmebexApi.unlockDoor(
                        context = appContext,
                        profile = profile,
                        latitude = location.latitude,
                        longitude = location.longitude
                    )
                } catch (_: ElmebexApiError.MobileSessionInvalidated) {
                    // No message is set here; SessionViewModel decides what happens to the
                    // session.
                    sessionViewModel.handleMobileSessionInvalidated()
                } catch (error: Exception) {
                    // When the exception has no message, fixed text is shown instead.
                    message.value = error.message ?: "Unable to unlock the door right now."
                }
                // This runs after success and after either caught failure, so the button is
                // enabled again.
                isUnlocking.value = false
            }
        }
    }
    // Any single grant counts: if fine location is denied and coarse is granted, the unlock still
    // proceeds.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.values.any { it }) {
            unlockWithLocation()
        } else {
            message.value = "The door unlocks only with the location permission."
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A blank school name falls back to "the centre".
        Text(text = "The door opens for a device at ${profile.school.ifBlank { "the centre" }}.", color = Muted)
        Button(
            onClick = {
                val hasPermission = locationPermissions.any {
                    ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
                }
                if (hasPermission) unlockWithLocation() else permissionLauncher.launch(locationPermissions)
            },
            enabled = !isUnlocking.value,
            colors = ButtonDefaults.buttonColors(containerColor = Primary),
            modifier = Modifier.testTag("unlockDoorButton")
        ) {
            Text("Unlock the door")
        }
        // The spinner is shown only while isUnlocking is true.
        if (isUnlocking.value) CircularProgressIndicator(color = Primary)
        // Setting the message to an empty string hides this text entirely.
        if (message.value.isNotBlank()) {
            Text(text = message.value, color = Ink, modifier = Modifier.testTag("unlockDoorMessage"))
        }
    }
}

/**
 * The newest fix any enabled provider holds; only called once a location permission is granted.
 */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    // getProviders(true) lists only enabled providers. mapNotNull drops providers without a fix,
    // and maxByOrNull keeps the fix with the latest time. With no fixes, the result is null.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.getProviders(true)
        .mapNotNull { locationManager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
}
