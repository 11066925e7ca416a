/*
 * Two account screens that read and drive SessionViewModel. AccountScreen shows the signed-in
 * profile, a switch for remembering the sign-in, a session refresh button and two sign-out
 * buttons, then the view model's status message and, when the profile allows it, the stored push
 * token. ProfileScreen lists the campus profiles the profile offers and keeps the picked one as an
 * index into profile.campuses. It then launches ChangeProfileSubmitAction in a coroutine, handing
 * it the screen's own state holders for the submit flag, message, selection and success.
 */
package com.elmebex.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    // Read during composition because the push token lookup below needs a Context.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(profile.displayName, style = MaterialTheme.typography.titleLarge, color = Ink)
        Text(profile.email, color = Muted)
        Text(profile.school, color = Muted)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Remember my sign-in", modifier = Modifier.weight(1f), color = Ink)
            Switch(
                checked = sessionViewModel.rememberCredentials,
                onCheckedChange = AccountRememberCredentialsAction(sessionViewModel),
                modifier = Modifier.testTag("accountRemember")
            )
        }
        // The button is disabled while the view model reports a sign-in in progress, so a second
        // refresh cannot be started on top of one that is running.
        Button(
            onClick = AccountRefreshSessionAction(sessionViewModel),
            enabled = !sessionViewModel.isSigningIn,
            modifier = Modifier.fillMaxWidth().testTag("refreshSession")
        ) { Text("Refresh session") }
        // Plain sign-out; the default of clearSavedCredentials is left to signOut.
        OutlinedButton(
            onClick = { sessionViewModel.signOut() },
            modifier = Modifier.fillMaxWidth().testTag("signOut")
        ) { Text("Sign out") }
        // The same call as above with clearSavedCredentials set, so the only difference between
        // the two buttons is whether saved credentials are dropped.
        OutlinedButton(
            onClick = { sessionViewModel.signOut(clearSavedCredentials = true) },
            modifier = Modifier.fillMaxWidth().testTag("signOutForget")
        ) { Text("Sign out and forget me") }
        // A blank status message adds no row at all rather than an empty one.
        if (sessionViewModel.statusMessage.isNotBlank()) {
            Text(sessionViewModel.statusMessage, color = Muted, modifier = Modifier.testTag("accountStatus"))
        }
        // The token is read from storage again on every recomposition while this section is shown;
        // a blank token shows the placeholder text instead.
        if (profile.showPushTokens) {
            Text("Push token", style = MaterialTheme.typography.titleSmall, color = Primary)
            Text(
                PushNotificationHelper.storedToken(context).ifBlank { "No push token yet." },
                color = Muted,
                modifier = Modifier.testTag("pushToken")
            )
        }
    }
}

@Composable
fun ProfileScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val scope = rememberCoroutineScope()
    // These holders use remember, not rememberSaveable, so a configuration change resets the
    // picked campus and any message.
    val isSubmitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // -1 means no campus is picked yet; the submit button stays disabled until the index is 0 or
    // more.
    val selectedIndex = remember { mutableStateOf(-1) }
    val isSuccess = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Choose a campus profile", style = MaterialTheme.typography.titleMedium, color = Ink)
        profile.availableCampusProfiles.forEach { campus ->
            // The server numbers the entries of its own campus list, blanks and "- " entries included.
            val index = profile.campuses.indexOf(campus)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable { selectedIndex.value = index }.testTag("campus:$campus")
            ) {
                // The row click and the radio button set the same index, so either one selects the
                // campus.
                RadioButton(selected = selectedIndex.value == index, onClick = { selectedIndex.value = index })
                Text(campus, color = Ink)
            }
        }
        // The launch uses the composition's scope, so a submit still running is cancelled when
        // this screen leaves composition.
        Button(
            onClick = {
                scope.launch(
                    block = ChangeProfileSubmitAction(
                        sessionViewModel = sessionViewModel,
                        latestProfile = profile,
                        isSubmitting = isSubmitting,
                        message = message,
                        selectedIndex = selectedIndex,
                        isSuccess = isSuccess
                    )
                )
            },
            enabled = selectedIndex.value >= 0 && !isSubmitting.value,
            modifier = Modifier.fillMaxWidth().testTag("switchProfile")
        ) { Text("Switch profile") }
        if (message.value.isNotBlank()) {
            // The message is shown in Primary after a success and in Muted otherwise.
            Text(message.value, color = if (isSuccess.value) Primary else Muted, modifier = Modifier.testTag("profileMessage"))
        }
    }
}
