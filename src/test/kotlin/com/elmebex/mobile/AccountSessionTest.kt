/*
 * Drives MainActivity against the stub server to check the account page, the credentials saved in
 * the "elmebex_android" preferences, campus switching, and a session ended by a newer sign-in.
 * Each test signs in through the login screen using the StubAppTest helpers, then reads both the
 * UI and the stub's records. AutoSignInTest instead seeds the preferences in beforeStart, before
 * the activity exists, so the app signs in without any typing.
 */
package com.elmebex.mobile

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountSessionTest : StubAppTest() {
    /**
     * This is a getter, so each access uses the current test's Application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("elmebex_android", Context.MODE_PRIVATE)

    @Test
    fun accountShowsTheUserAndThePushTokenTheServerReceived() {
        signIn("guardian@elmebex.test", "guardian123")
        open("accountpage")
        waitForText("Nora Tremblay")
        waitForText("guardian@elmebex.test")
        val token = PushNotificationHelper.storedToken(context)
        assertTrue(token.isNotBlank())
        // The token the app stored locally must equal the one the stub recorded for the account,
        // which proves it was sent to the server.
        assertEquals(token, stub.account("guardian@elmebex.test").fcmToken())
        composeRule.onNodeWithTag("pushToken").assertTextEquals(token)
        val channels = context.getSystemService(NotificationManager::class.java)!!
        // The channel exists only if the app created it during startup or sign-in.
        assertNotNull(channels.getNotificationChannel("elmebex_messages"))

        composeRule.onNodeWithTag("refreshSession").performClick()
        waitForText("Session refreshed.")
    }

    @Test
    fun signOutKeepsOrForgetsTheSavedCredentials() {
        signIn("guardian@elmebex.test", "guardian123")
        // No switch was touched before this, so remembering credentials is on by default.
        assertEquals("guardian@elmebex.test", prefs.getString("elmebex.email", ""))
        // The password is kept, but not as plain text.
        assertFalse(prefs.getString("elmebex.password", "").orEmpty().let { it.isEmpty() || "guardian123" in it })
        open("accountpage")
        composeRule.onNodeWithTag("signOut").performClick()
        waitForTag("signInButton")
        // A plain sign-out leaves the saved email filled in on the login screen.
        composeRule.onNodeWithTag("loginEmail").assertTextContains("guardian@elmebex.test")

        // Nothing is typed here; the sign-in succeeds only because the saved credentials fill the
        // form.
        composeRule.onNodeWithTag("signInButton").performClick()
        waitForTag("menu:studentspage")
        open("accountpage")
        composeRule.onNodeWithTag("signOutForget").performClick()
        waitForTag("signInButton")
        assertFalse(prefs.contains("elmebex.email"))
        // The default here is true, so this passes only if the app explicitly stored false.
        assertFalse(prefs.getBoolean("elmebex.remember", true))
    }

    @Test
    fun rememberSwitchOffStopsStoringCredentials() {
        signIn("guardian@elmebex.test", "guardian123")
        open("accountpage")
        // Remembering is switched off before the sign-out. The sign-in that follows must then
        // leave no email in the preferences.
        composeRule.onNodeWithTag("accountRemember").performClick()
        composeRule.onNodeWithTag("signOut").performClick()
        waitForTag("signInButton")
        composeRule.onNodeWithTag("signInButton").performClick()
        waitForTag("menu:studentspage")
        assertFalse(prefs.contains("elmebex.email"))
    }

    @Test
    fun switchingCampusShowsTheServersMessageAndTheNewCampus() {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("profilepage")
        composeRule.onNodeWithTag("campus:South Campus").performClick()
        composeRule.onNodeWithTag("switchProfile").performClick()
        waitForText("Switched to South Campus successfully.")
        composeRule.onNodeWithTag("backHome").performClick()
        composeRule.waitUntil(TIMEOUT) {
            // assertTextContains throws until the top pill shows the new campus, so runCatching
            // turns each attempt into a true or false for waitUntil.
            runCatching { composeRule.onNodeWithTag("topPill").assertTextContains("South Campus", substring = true) }.isSuccess
        }
    }

    @Test
    fun aSignInOnAnotherDeviceEndsThisSessionOnResume() {
        signIn("guardian@elmebex.test", "guardian123")
        // Authenticating the same account again directly through ElmebexApi gives the server a
        // newer session than the app's.
        runBlocking { ElmebexApi.authenticate(context, "guardian@elmebex.test", "guardian123") }
        // Moving the activity to STARTED and back to RESUMED runs the resume path, where the app
        // learns its session was ended.
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("This account was signed in on another mobile device.")
        composeRule.onNodeWithTag("signInButton").assertExists()
    }
}

class AutoSignInTest : StubAppTest() {
    override fun beforeStart() {
        // Seeding happens before MainActivity starts, so SessionViewModel finds these values on
        // its first read. The password is sealed with the app's own sealPassword, so the stored
        // form matches what the app expects.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("elmebex_android", Context.MODE_PRIVATE)
            .edit()
            .putString("elmebex.email", "teacher@elmebex.test")
            .putString("elmebex.password", SessionViewModel.sealPassword("teacher123"))
            .putBoolean("elmebex.remember", true)
            .apply()
    }

    @Test
    fun rememberedCredentialsSignInOnStart() {
        // This menu entry appears only once the teacher account is signed in, and no signIn call
        // was made.
        waitForTag("menu:attendancepage")
    }
}
