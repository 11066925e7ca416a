/*
 * Tests the staff screens, signed in as the supervisor or a teacher. They cover directory search,
 * each employee's chat, edit, payroll and expense actions, pay stubs and expense entry. Helpers
 * wait for a tag and scroll to it before acting, and set a field by clearing it and then typing.
 * Viewer launches are read back through the chooser Robolectric records. Expense tests serve a
 * gallery pick from a content stream registered on the resolver. Several tests change data on the
 * server, then reopen the screen to show the change was kept.
 */
package com.elmebex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StaffScreensTest : StubAppTest() {

    /**
     * Waits for the tag first, since many targets come from a server load, then scrolls the node
     * into view.
     */
    private fun click(tag: String) {
        waitForTag(tag)
        composeRule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /**
     * Clearing, then typing, leaves exactly text in the field; an empty text just leaves it blank.
     */
    private fun type(tag: String, text: String) {
        composeRule.onNodeWithTag(tag).performScrollTo().performTextClearance()
        composeRule.onNodeWithTag(tag).performTextInput(text)
    }

    /** Signs in as the supervisor and searches the directory by last name. */
    private fun searchStaff(lastName: String) {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("staffpage")
        // An empty lastName leaves the field blank before the search.
        type("staffLastName", lastName)
        click("staffSearch")
    }

    /** The file a viewer app was asked to open, through the chooser openLocalFile starts last. */
    private fun openedFileName(): String {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        composeRule.waitUntil(TIMEOUT) {
            // Idling lets the main thread run the download's continuation.
            composeRule.waitForIdle()
            // Peeking leaves the intent in the queue, so the poll can repeat. Once it is the
            // chooser, nextStartedActivity below takes that same intent.
            app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER
        }
        @Suppress("DEPRECATION")
        return app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.lastPathSegment!!
    }

    @Test
    fun searchFiltersTheStaffByLastName() {
        searchStaff("martin")
        waitForTag("staffEntry:3002")
        composeRule.onNodeWithText("Sofia Martin").performScrollTo().assertIsDisplayed()
        // An entry outside the "martin" results must be absent.
        assertTrue(composeRule.onAllNodesWithTag("staffEntry:4001").fetchSemanticsNodes().isEmpty())
        type("staffLastName", "nobody")
        click("staffSearch")
        waitForText("No staff member matches that search.")
    }

    @Test
    fun chatActionOpensTheStaffRoomOrShowsWhyNot() {
        searchStaff("")
        click("staffAction:chat:3003")
        // With no room, only a message appears and the directory stays, so the next click still
        // finds its action.
        waitForText("Daniel Cote has no campus chat room yet.")
        click("staffAction:chat:3002")
        // Leaving the directory shows as its search button disappearing.
        composeRule.waitUntil(TIMEOUT) { composeRule.onAllNodesWithTag("staffSearch").fetchSemanticsNodes().isEmpty() }
        // The root's top bar names the CHAT screen the room id was handed to.
        assertTrue(composeRule.onAllNodesWithText("Chat").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun staffEditSavesAndTheServerKeepsIt() {
        searchStaff("roy")
        click("staffAction:edit:3001")
        waitForTag("editCity")
        type("editCity", "Laval")
        // An emptied notify field stays empty, so what is typed next is the whole value.
        type("editMustTimeInNotify", "20")
        // The match is exact, so any digit left from the old value would fail it.
        composeRule.onNodeWithTag("editMustTimeInNotify").assertTextContains("20", substring = false)
        click("group:12")
        click("staffEditSave")
        waitForText("Staff profile saved.")
        // Opened again from the directory, the form shows what the server stored.
        composeRule.onNodeWithTag("backHome").performClick()
        open("staffpage")
        type("staffLastName", "roy")
        click("staffSearch")
        click("staffAction:edit:3001")
        waitForTag("editCity")
        composeRule.onNodeWithTag("editCity").assertTextContains("Laval")
        // Both the city and the notify value must come back exactly as saved.
        composeRule.onNodeWithTag("editMustTimeInNotify").assertTextContains("20", substring = false)
    }

    @Test
    fun staffEditRefusesABlankNameAndKeepsTheForm() {
        searchStaff("cote")
        click("staffAction:edit:3003")
        waitForTag("editFirstName")
        // The first name is emptied. The street is edited too, so seeing it kept after the refusal
        // shows the form was not reset.
        type("editFirstName", "")
        type("editStreet", "1 Rue Neuve")
        click("staffEditSave")
        waitForText("A first and a last name are required.")
        composeRule.onNodeWithTag("editStreet").assertTextContains("1 Rue Neuve")
    }

    @Test
    fun employmentDocumentIsDownloadedAndOpened() {
        searchStaff("roy")
        click("staffAction:edit:3001")
        click("employmentDoc:71")
        // Opening the document downloads it and then starts the chooser that openedFileName reads.
        assertEquals("police-check.pdf", openedFileName())
    }

    @Test
    fun teacherSeesOwnPayStubWithDeductionsAndNetPay() {
        signIn("teacher@elmebex.test", "teacher123")
        open("payrollpage")
        click("payStub:9002")
        waitForTag("payStubDetail")
        // Earnings 75 h + 7.5 h at 24.50; year-to-date federal tax adds April's stub.
        waitForText("2021.25")
        // This stub's federal tax is 180.20 and the year-to-date total is 355.30, so the earlier
        // stub contributed 175.10.
        composeRule.onNodeWithText("180.20 / 355.30").performScrollTo().assertIsDisplayed()
        composeRule.onNodeWithText("1552.20").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun supervisorOpensATeachersPayStubsFromTheDirectory() {
        searchStaff("martin")
        // The payroll action opens that teacher's stubs, a voided one among them.
        click("staffAction:payroll:3002")
        waitForTag("payStub:9201")
        composeRule.onNodeWithText("Voided").performScrollTo().assertIsDisplayed()
    }

    /** As the teacher, fills in an expense for today and picks receipt.jpg from the gallery. */
    private fun fillExpenseWithAReceipt() {
        signIn("teacher@elmebex.test", "teacher123")
        open("expensepage")
        // Waiting for an existing row means the month's list has loaded before the fields are
        // typed.
        waitForTag("expense:801")
        type("expenseInvoice", "INV-2002")
        type("expenseAmount", "15.40")
        type("expenseReason", "Paint")
        // Today's date puts the saved expense in the month on screen, where INV-2002 is looked for
        // afterwards.
        type("expenseDate", LocalDate.now().toString())
        val receipt = Uri.parse("content://com.example.gallery/receipt.jpg")
        // The resolver serves fixed bytes for the gallery Uri, so the app has content to read from
        // the pick.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStream(receipt, ByteArrayInputStream(byteArrayOf(-1, -40, -1, -32)))
        click("expenseReceipt")
        val activity = shadowOf(composeRule.activity)
        // Other launches are skipped until the GET_CONTENT picker; first throws if none was
        // started.
        val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(receipt))
        waitForText("receipt.jpg")
    }

    @Test
    fun teacherSavesAnExpenseWithAReceipt() {
        fillExpenseWithAReceipt()
        click("expenseSave")
        waitForText("Expense saved. Receipt uploaded.")
        // The receipt's tag carries the uploaded file's name.
        waitForTag("receipt:receipt.jpg")
        composeRule.onNodeWithText("INV-2002").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun expenseIsSavedWhenItsReceiptCannotBeUploaded() {
        fillExpenseWithAReceipt()
        // The picked copy is gone by the time of the save, as when the cache is cleared.
        File(RuntimeEnvironment.getApplication().cacheDir, "picked").deleteRecursively()
        click("expenseSave")
        // The save and the failed upload are reported together in one message.
        waitForText("Expense saved. Unable to upload the receipt right now.")
        composeRule.onNodeWithText("INV-2002").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun expenseSaveShowsTheServersMessageForABadAmount() {
        signIn("teacher@elmebex.test", "teacher123")
        open("expensepage")
        waitForTag("expenseSave")
        // A word instead of a number is sent, and the refusal text must appear.
        type("expenseAmount", "twelve")
        type("expenseDate", LocalDate.now().toString())
        click("expenseSave")
        waitForText("Enter the amount as a number, e.g. 12.50.")
    }

    @Test
    fun teacherCancelsOwnExpenseAndBrowsesMonths() {
        signIn("teacher@elmebex.test", "teacher123")
        open("expensepage")
        // A teacher cannot approve their own expense.
        waitForTag("expenseCancel:801")
        // The approve action must be absent for the teacher's own expense.
        assertTrue(composeRule.onAllNodesWithTag("expenseApprove:801").fetchSemanticsNodes().isEmpty())
        click("expenseCancel:801")
        waitForText("Expense cancelled.")
        waitForText("Cancelled")
        // The previous month lists expense 802, and Next returns to the month with 801.
        click("expensePrevious")
        waitForTag("expense:802")
        click("expenseNext")
        waitForTag("expense:801")
    }

    @Test
    fun supervisorApprovesATeachersExpenseAndOpensItsReceipt() {
        searchStaff("roy")
        click("staffAction:expenses:3001")
        click("expenseApprove:801")
        waitForText("Expense approved.")
        waitForText("Approved")
        // Another teacher's month has no entry form: saves are always the signed-in user's own.
        assertTrue(composeRule.onAllNodesWithTag("expenseSave").fetchSemanticsNodes().isEmpty())
        // The receipt tag names the file, and openedFileName confirms that same name reached the
        // viewer.
        click("receipt:receipt-801.jpg")
        assertEquals("receipt-801.jpg", openedFileName())
    }
}
