/*
 * Exercises the sign-in screen against the test server. It covers a guardian reaching the home
 * menu, a rejected password that leaves the form in place, and the verification step, where a
 * resent code replaces the first. Codes are read from the stub's record for the email, not from
 * any message on screen.
 */
package com.elmebex.mobile

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SignInTest : StubAppTest() {
    @Test
    fun signInShowsTheAccountsHomeMenu() {
        signIn("guardian@elmebex.test", "guardian123")
        // Menu, topic and nav tags are keyed by screen action. The top pill must contain the
        // account's campus name.
        waitForTag("menu:studentspage")
        composeRule.onNodeWithTag("topic:paymentspage").assertExists()
        composeRule.onNodeWithTag("nav:chatpage").assertExists()
        composeRule.onNodeWithTag("topPill").assertTextContains("North Campus", substring = true)
        // The logo is awaited rather than asserted, so it may appear after the menu.
        waitForTag("schoolLogo")
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysOnSignIn() {
        composeRule.onNodeWithTag("loginEmail").performTextInput("guardian@elmebex.test")
        // Sent whole: the & must not cut it down to the right password.
        composeRule.onNodeWithTag("loginPassword").performTextInput("guardian123&")
        composeRule.onNodeWithTag("signInButton").performClick()
        waitForText("The email or password is incorrect.")
        // The button still exists, so the screen did not move on.
        composeRule.onNodeWithTag("signInButton").assertExists()
    }

    @Test
    fun verificationStepSignsInWithTheLatestCode() {
        val email = "verify@elmebex.test"
        composeRule.onNodeWithTag("loginEmail").performTextInput(email)
        composeRule.onNodeWithTag("loginPassword").performTextInput("verify123")
        composeRule.onNodeWithTag("signInButton").performClick()
        waitForTag("verificationCode")
        // Read as soon as the code field appears, before the resend replaces the code.
        val firstCode = stub.lastVerificationCode(email)
        composeRule.onNodeWithTag("resendButton").performClick()
        waitForText("A new verification code was sent")
        val secondCode = stub.lastVerificationCode(email)
        // The codes must differ, or the mismatch check below would prove nothing.
        assertNotEquals(firstCode, secondCode)

        composeRule.onNodeWithTag("verificationCode").performTextInput(firstCode)
        composeRule.onNodeWithTag("verifyButton").performClick()
        waitForText("The verification code did not match.")

        // Cleared first, because performTextInput would append to the rejected code still in the
        // field.
        composeRule.onNodeWithTag("verificationCode").performTextClearance()
        composeRule.onNodeWithTag("verificationCode").performTextInput(secondCode)
        composeRule.onNodeWithTag("verifyButton").performClick()
        waitForTag("menu:studentspage")
    }
}
