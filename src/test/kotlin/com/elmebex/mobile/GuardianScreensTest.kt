/*
 * Tests the guardian account's screens by signing in, opening one screen's action and driving it
 * through test tags. The screens covered are children, daily logs, pickup requests, payments,
 * pending fees, registration, documents and surveys. Checks wait for the text each reply produces
 * on screen. Some tests follow one change across screens by returning home and opening another
 * action, so server state carries from step to step within a test.
 */
package com.elmebex.mobile

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GuardianScreensTest : StubAppTest() {
    /**
     * Scrolls before clicking, since targets may lie outside the viewport. performScrollTo fails
     * if the node has no scrollable ancestor.
     */
    private fun tap(tag: String) = composeRule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun openAsGuardian(action: String) {
        signIn("guardian@elmebex.test", "guardian123")
        open(action)
    }

    private fun goHome() {
        // waitForIdle lets the return to home settle before the next open.
        composeRule.onNodeWithTag("backHome").performClick()
        composeRule.waitForIdle()
    }

    /**
     * Checks once, without waiting. It is only meaningful after a wait on text from the same load.
     */
    private fun assertNoText(text: String) =
        assertTrue(composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty())

    @Test
    fun studentShowsOwnAttendanceHistory() {
        openAsGuardian("studentspage")
        waitForTag("history:1")
        // Leo is the second child: the history request names him one-based, the stub reads it so.
        tap("history:1")
        waitForText("Attendance of Leo Tremblay")
        waitForText("In 07:50  Out 15:45")
        assertNoText("In 08:05")
    }

    @Test
    fun dailyLogsListEveryChildsLogWithItsFields() {
        openAsGuardian("logspage")
        waitForText("Potty training: Used the toilet 3 times")
        waitForText("Incidents: Bumped his knee, ice applied")
        waitForText("Leo Tremblay · 2025-06-03")
        // Another family's log is never asked for.
        assertNoText("Yogurt")
    }

    @Test
    fun childRequestShowsTheServersAnswerAndRefusesASecondOne() {
        openAsGuardian("requestchildpage")
        tap("student:1")
        tap("option:1")
        tap("sendChildRequest")
        // The second tap sends the same choices again and expects a refusal instead of a new
        // request.
        waitForText("The staff will have Leo Tremblay ready in 15 minutes.")
        tap("sendChildRequest")
        waitForText("A request for Leo Tremblay is already with the staff.")
    }

    @Test
    fun queuedPaymentLowersThePendingFee() {
        openAsGuardian("paymentspage")
        tap("curriculum:0")
        composeRule.onNodeWithTag("paymentAmount").performTextInput("150")
        tap("queuePayment")
        // The typed 150 comes back formatted as 150.00.
        waitForText("Payment of 150.00 queued for Mia Tremblay (Preschool tuition).")
        goHome()
        open("pendingfeespage")
        // The fees screen is opened fresh, so its balance reflects the queued payment.
        waitForText("Balance 300.00")
    }

    @Test
    fun paymentRulesAnswerWithTheServersMessage() {
        openAsGuardian("paymentspage")
        // The second curriculum goes out as item=2: Toddler, where Mia owes nothing.
        tap("curriculum:1")
        composeRule.onNodeWithTag("paymentAmount").performTextInput("50")
        tap("queuePayment")
        waitForText("Mia Tremblay has no pending fees for Toddler.")
        // Switching students keeps the curriculum and the typed 50, so the same payment goes out
        // for the second child.
        tap("student:1")
        tap("queuePayment")
        waitForText("Payment of 50.00 queued for Leo Tremblay (Toddler tuition).")
        // Replacement makes the field hold 2000. performTextInput would append to whatever it
        // still holds.
        composeRule.onNodeWithTag("paymentAmount").performTextReplacement("2000")
        tap("queuePayment")
        waitForText("The amount is more than the balance of 1050.00.")
    }

    @Test
    fun pendingFeesLoadPerStudentAndRefresh() {
        openAsGuardian("pendingfeespage")
        waitForText("Due 850.00 · Paid 400.00")
        tap("student:1")
        waitForText("Balance 1100.00")
        // A payment made elsewhere shows after a refresh.
        val viewModel = ViewModelProvider(composeRule.activity)[SessionViewModel::class.java]
        val profile = viewModel.profile!!
        runBlocking {
            // runBlocking calls the suspending API straight from the test thread, paying 100 for
            // the second child. After a refresh the balance drops from 1100.00 to 1000.00.
            ElmebexApi.queuePayment(composeRule.activity.application, profile, profile.students[1], 1, "100")
        }
        tap("refreshPendingFees")
        waitForText("Balance 1000.00")
    }

    @Test
    fun registrationSendsClassAndFeeChoicesAndAddsTheFee() {
        openAsGuardian("registrationpage")
        waitForText("Music club")
        tap("program:1")
        waitForText("Club fee 60.00")
        tap("submitRegistration")
        // Submitting with a program but no class is refused.
        waitForText("Choose at least one class.")
        tap("class:1")
        tap("fee:0")
        tap("submitRegistration")
        waitForText("Mia Tremblay is registered for Music club: Thursdays.")
        // Submitting the same choices again is refused as a duplicate.
        tap("submitRegistration")
        waitForText("Mia Tremblay is already registered for Music club.")
        goHome()
        open("pendingfeespage")
        // The registration's fee now shows among pending fees, with 60.00 as the balance.
        waitForText("Club fee")
        waitForText("Balance 60.00")
    }

    @Test
    fun permittedDocumentIsDownloadedAndHandedToAViewer() {
        openAsGuardian("documentspage")
        waitForText("Emergency plan")
        waitForText("Not available for download")
        tap("openDocument:41")
        // The app's own notification-permission request is started too: look for the chooser.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val started = mutableListOf<Intent>()
        composeRule.waitUntil(TIMEOUT) {
            // Each poll drains every started intent into started. nextStartedActivity removes what
            // it returns, and the chooser may not come first.
            generateSequence { application.nextStartedActivity }.toCollection(started)
            started.any { it.action == Intent.ACTION_CHOOSER }
        }
        val view = started.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("com.elmebex.mobile.fileprovider", view.data!!.authority)
        // The download is kept under the cache's downloads/pdf folder, and its content must begin
        // with the PDF header.
        val file = File(composeRule.activity.cacheDir, "downloads/pdf/parent-handbook.pdf")
        assertTrue(file.readText().startsWith("%PDF"))
    }

    @Test
    fun surveyNeedsARatingPerQuestionAndIsAnsweredOnce() {
        openAsGuardian("surveyspage")
        waitForText("How welcoming is the team at drop-off?")
        // Tags read answer:question:rating, and only the first question is rated here, so the
        // submit is refused.
        tap("answer:0:4")
        tap("submitSurvey")
        waitForText("Please rate every question from 1 to 5.")
        tap("answer:1:5")
        tap("submitSurvey")
        waitForText("Thank you for answering the survey.")
        goHome()
        open("surveyspage")
        // Reopened after answering, the screen finds no survey left for this account.
        waitForText("There is no survey right now.")
    }

    @Test
    fun unreachableServerShowsTheHelpersMessage() {
        openAsGuardian("requestchildpage")
        // Nothing listens on port 1.
        ApiConfig.baseUrl = "http://127.0.0.1:1/api"
        tap("sendChildRequest")
        waitForText("Unable to send the request right now.")
    }
}
