/*
 * Robolectric Compose UI tests that drive the timesheet and leave screens by test tag, signing in
 * as the teacher or supervisor and checking the messages, statuses, totals and history lines the
 * screens show. Small helpers wrap the repeated steps: tap and type scroll each node into view
 * before acting, openTimesheet and openLeave sign in, open a page and wait for a tag on it, and
 * fillLeave picks a type and fills both dates, both times and the reason. pickNote answers the
 * app's file picker through Robolectric's activity shadow. The names, statuses and ids such as
 * 3001 and 501 are data the tests expect to find already present.
 */
package com.elmebex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TimesheetLeaveTest : StubAppTest() {
    private fun tap(tag: String) = composeRule.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * performTextReplacement clears what the field holds first, unlike performTextInput, which
     * inserts into the existing text.
     */
    private fun type(tag: String, text: String) = composeRule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun openTimesheet(email: String, password: String) {
        signIn(email, password)
        open("timesheetpage")
        waitForTag("timesheetStatus")
    }

    /** Opens a staff member's week from the supervisor's staff directory, as a supervisor does. */
    private fun openTeacherWeekAsSupervisor() {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("staffpage")
        tap("staffSearch")
        waitForTag("staffAction:timesheet:3001")
        tap("staffAction:timesheet:3001")
        waitForText("Status: Open")
        // The current week is Open; the week before is the Submitted one that the approve and
        // reject tests act on.
        tap("previousWeek")
        waitForText("Status: Submitted")
    }

    /** Answers the picker the tag starts with a file of that name, as the system picker would. */
    private fun pickNote(tag: String, name: String) {
        // The file is written before the tap so it exists when the result is delivered; its bytes
        // are arbitrary, and only the name is checked on screen.
        val file = File(composeRule.activity.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        tap(tag)
        val shadow = shadowOf(composeRule.activity)
        // Robolectric records the picker launch instead of running it; this takes that request so
        // a result can be answered against its intent.
        val request = shadow.nextStartedActivityForResult
        // receiveResult calls back into the activity, so it runs on the UI thread, with a file:
        // Uri of the prepared file as the result's data.
        composeRule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        waitForText(name)
    }

    private fun openLeave(email: String, password: String) {
        signIn(email, password)
        open("leavepage")
        waitForTag("leaveType:Sick")
    }

    private fun fillLeave(type: String, reason: String) {
        tap("leaveType:$type")
        type("leaveFromDate", "2025-08-04")
        type("leaveFromTime", "08:00")
        type("leaveToDate", "2025-08-05")
        type("leaveToTime", "17:00")
        type("leaveReason", reason)
    }

    @Test
    fun teacherSavesAndSubmitsOwnWeek() {
        openTimesheet("teacher@elmebex.test", "teacher123")
        // This cell starts blank, as the history check below shows, so inserting 6 leaves exactly
        // 6.
        composeRule.onNodeWithTag("timesheetCell:0:2").performScrollTo().performTextInput("6")
        // 7.5 + 8 + 6 in hours shows two decimals.
        composeRule.onNodeWithTag("timesheetRowTotal:0").assertTextContains("Total: 21.50")
        type("timesheetNote", "Covered the afternoon group")
        tap("saveTimesheet")
        waitForText("Timesheet saved.")
        waitForText("Claire Roy: Covered the afternoon group")
        // The hours history lists the changed cell: blank (0) before, 6 now.
        waitForText("0 → 6")
        tap("submitTimesheet")
        waitForText("Timesheet submitted for approval.")
        waitForText("Status: Submitted")
        // After the submit the Save button is no longer composed at all; an empty node list proves
        // that, where onNodeWithTag would fail to find a node.
        assertTrue(composeRule.onAllNodesWithTag("saveTimesheet").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun teacherBrowsesToAnEarlierWeek() {
        openTimesheet("teacher@elmebex.test", "teacher123")
        tap("previousWeek")
        waitForText("Status: Submitted")
        waitForText("Left early Friday for a doctor's visit.")
        // Kilometres drop trailing zeros.
        composeRule.onNodeWithTag("timesheetRowTotal:1").assertTextContains("Total: 12.5")
        // The earlier week is already submitted, so no Submit button is composed for it.
        assertTrue(composeRule.onAllNodesWithTag("submitTimesheet").fetchSemanticsNodes().isEmpty())
        tap("nextWeek")
        waitForText("Status: Open")
    }

    @Test
    fun supervisorApprovesATeachersWeek() {
        openTeacherWeekAsSupervisor()
        tap("approveTimesheet")
        waitForText("Timesheet approved.")
        waitForText("Status: Approved")
        waitForText("Martin Lavoie: status 1 → 2")
        // Every staff member of the directory has a week, not only those who sign in.
        composeRule.onNodeWithTag("backHome").performClick()
        open("staffpage")
        tap("staffSearch")
        waitForTag("staffAction:timesheet:3002")
        tap("staffAction:timesheet:3002")
        waitForText("Status: Open")
        waitForTag("timesheetCell:0:0")
    }

    @Test
    fun supervisorRejectsWithANoteThenResets() {
        openTeacherWeekAsSupervisor()
        tap("rejectTimesheet")
        // Reject with an empty note gives this prompt instead of rejecting the week.
        waitForText("Add a note saying why the timesheet is rejected.")
        type("timesheetNote", "Friday hours are missing")
        // The message shows before the week's reload ends; until then Reject is disabled.
        waitFor("enabled rejectTimesheet") {
            // Combining hasTestTag with isEnabled matches only an enabled Reject button, so an
            // empty list keeps the wait going.
            composeRule.onAllNodes(hasTestTag("rejectTimesheet") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        tap("rejectTimesheet")
        waitForText("Timesheet rejected.")
        waitForText("Martin Lavoie: Friday hours are missing")
        tap("resetTimesheet")
        waitForText("Timesheet reset to open.")
        waitForText("Status: Open")
        // Read with the approve test's "1 → 2", these history codes give Submitted 1, Approved 2,
        // Rejected 3 and Open 0.
        waitForText("status 3 → 0")
    }

    @Test
    fun teacherSubmitsLeaveWithDoctorsNoteAndOpensIt() {
        openLeave("teacher@elmebex.test", "teacher123")
        fillLeave("Sick", "Fever")
        tap("leaveEmergency")
        pickNote("pickNoteImage", "sick-note.jpg")
        tap("submitLeave")
        // One message reports both the leave request and the note upload.
        waitForText("Leave request submitted. Doctor's note uploaded.")
        waitForTag("leaveAttachment:sick-note.jpg")
        waitForText("Sick · Pending")
        // Each history line keeps its own note.
        waitForText("Claire Roy: Doctor's note uploaded sick-note.jpg")
        tap("leaveAttachment:sick-note.jpg")
        val shadow = shadowOf(composeRule.activity)
        // generateSequence stops at the first null, so each poll drains the recorded activity
        // starts until one is a chooser intent or none are left.
        composeRule.waitUntil(TIMEOUT) {
            generateSequence { shadow.nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER }
        }
    }

    @Test
    fun leaveIsSubmittedWhenItsNoteCannotBeUploaded() {
        openLeave("teacher@elmebex.test", "teacher123")
        fillLeave("Sick", "Fever")
        pickNote("pickNoteImage", "sick-note.jpg")
        // The picked copy is gone by the time of the submit, as when the cache is cleared.
        File(composeRule.activity.cacheDir, "picked").deleteRecursively()
        tap("submitLeave")
        waitForText("Leave request submitted. Unable to upload the doctor's note right now.")
        waitForText("Sick · Pending")
    }

    @Test
    fun leaveFormShowsTheServersMessageForAMissingReason() {
        openLeave("teacher@elmebex.test", "teacher123")
        // An empty reason clears the field, so the refusal comes only when the form is submitted.
        fillLeave("Vacation", "")
        tap("submitLeave")
        waitForText("Give a reason for the leave.")
        // A refused submit opens no leave detail.
        assertTrue(composeRule.onAllNodesWithTag("leaveDetail").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun teacherUploadsADoctorsNoteLater() {
        openLeave("teacher@elmebex.test", "teacher123")
        // Leave 501 is an existing request; the supervisor tests open the same one from their
        // pending list.
        tap("myLeave:501")
        waitForTag("leaveDetail")
        pickNote("pickNoteDocument", "clinic.pdf")
        tap("uploadDoctorNote")
        waitForText("Doctor's note uploaded.")
        waitForTag("leaveAttachment:clinic.pdf")
    }

    @Test
    fun supervisorApprovesLeaveWithAComment() {
        openLeave("supervisor@elmebex.test", "supervisor123")
        tap("pendingLeave:501")
        waitForTag("approverComment")
        type("approverComment", "Enjoy the trip")
        tap("approveLeave")
        waitForText("Leave request approved.")
        waitForText("Approved by Martin Lavoie")
        waitForText("Approver: Enjoy the trip")
    }

    @Test
    fun supervisorRejectsLeave() {
        openLeave("supervisor@elmebex.test", "supervisor123")
        tap("pendingLeave:501")
        waitForTag("rejectLeave")
        type("approverComment", "Short-staffed that week")
        tap("rejectLeave")
        waitForText("Leave request rejected.")
        waitForText("Rejected by Martin Lavoie")
        // Once the leave is rejected, the Approve button is no longer composed.
        assertTrue(composeRule.onAllNodesWithTag("approveLeave").fetchSemanticsNodes().isEmpty())
    }
}
