/*
 * Runs Compose UI tests of the chat screen under Robolectric, signed in as a guardian, a
 * supervisor or a teacher against the server the StubAppTest base provides. Each test first
 * reaches a room, the inbox or one inbox thread, waiting for that screen's first text before
 * acting. It then sends text or a picked file, or taps room, recipient, approval and lifecycle
 * controls. Results arrive asynchronously, so checks wait for text to appear or to be gone instead
 * of asserting at once. File picking and viewer launches go through Robolectric's activity
 * shadows, which record the intents the app starts and deliver results back to it.
 */
package com.elmebex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so a room's newest messages and the composer fit together.
@Config(qualifiers = "w411dp-h891dp")
class ChatTest : StubAppTest() {
    /**
     * The newest text is what the room shows first, so waiting for it means the first page has
     * loaded before the test acts.
     */
    private fun openChat(email: String, password: String, newest: String) {
        signIn(email, password)
        open("chatpage")
        waitForText(newest)
    }

    /**
     * The mode toggle is awaited before the click because the click needs the node to exist
     * already.
     */
    private fun openInbox(email: String, password: String, first: String) {
        signIn(email, password)
        open("chatpage")
        waitForTag("chatModeInbox")
        composeRule.onNodeWithTag("chatModeInbox").performClick()
        waitForText(first)
    }

    /**
     * The thread text is both awaited and clicked, so it must match exactly one node;
     * onNodeWithText fails when several nodes match.
     */
    private fun openInboxThread(email: String, password: String, thread: String, newest: String) {
        openInbox(email, password, thread)
        composeRule.onNodeWithText(thread).performClick()
        waitForText(newest)
    }

    /**
     * Matches substrings, so gone("Pending approvals") also covers "Pending approvals (1)".
     * waitUntil throws once TIMEOUT passes with a match still present.
     */
    private fun gone(text: String) = composeRule.waitUntil(TIMEOUT) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * performTextInput appends to whatever the composer already holds, so callers rely on it being
     * empty.
     */
    private fun send(text: String) {
        composeRule.onNodeWithTag("chatInput").performTextInput(text)
        composeRule.onNodeWithTag("chatSend").performClick()
    }

    /** Waits for a sent message in the room's list; until the send is done, the draft field shows it too. */
    private fun waitForSent(text: String) = waitFor("sent message $text") {
        // Requiring a chatMessages ancestor keeps the draft field's copy of the text from
        // satisfying the wait.
        composeRule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("chatMessages"))).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the File picker with a file of that name, as the system picker would. */
    private fun pickFile(name: String) {
        // A real file is written so the file Uri handed back below points at content the app can
        // read.
        val file = File(composeRule.activity.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        composeRule.onNodeWithTag("chatPickFile").performClick()
        val shadow = shadowOf(composeRule.activity)
        // The picker click must come first: nextStartedActivityForResult takes the request that
        // click started, and receiveResult matches the result to that request's intent.
        val request = shadow.nextStartedActivityForResult
        composeRule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The "name ✕" chip marks a picked attachment that is not yet sent.
        waitForText("$name ✕")
    }

    @Test
    fun guardianSendsToTheSupportRoomAndSwitchesRooms() {
        openChat("guardian@elmebex.test", "guardian123", "See you at pickup.")
        send("Can Mia bring her bike on Friday?")
        waitForSent("Can Mia bring her bike on Friday?")
        // Switching rooms by name; gone then shows the sent message belonged to the support room's
        // list only.
        composeRule.onNodeWithText("Sunflowers classroom").performClick()
        waitForText("Mia painted a sunflower today.")
        gone("Can Mia bring her bike on Friday?")
    }

    @Test
    fun olderMessagesLoadAboveTheNewestPage() {
        openChat("guardian@elmebex.test", "guardian123", "See you at pickup.")
        // Before loading, the oldest message is absent, so the first page is not the whole
        // history.
        assertTrue(composeRule.onAllNodesWithText("Welcome to the Front office chat.").fetchSemanticsNodes().isEmpty())
        // The message list is lazy and the load-older item is off screen, so it is scrolled into
        // composition before it can be clicked.
        composeRule.onNodeWithTag("chatMessages").performScrollToNode(hasTestTag("chatLoadOlder"))
        composeRule.onNodeWithTag("chatLoadOlder").performClick()
        waitForText("Reminder: picture day is Friday.")
        composeRule.onNodeWithTag("chatMessages").performScrollToNode(hasText("Welcome to the Front office chat."))
        // The first page is the newest 10 of 13, so the three older ones end the history.
        gone("Load older messages")
    }

    @Test
    fun guardianUploadsAPickedFile() {
        openChat("guardian@elmebex.test", "guardian123", "See you at pickup.")
        // The name has a non-ASCII letter, so finding it after the upload checks that it comes
        // back unchanged.
        pickFile("menu-déjeuner.png")
        composeRule.onNodeWithTag("chatSend").performClick()
        // The chip must be gone first, so the name found next is the posted attachment and not the
        // draft.
        gone("menu-déjeuner.png ✕")
        waitForText("menu-déjeuner.png")
    }

    @Test
    fun attachmentOpensInAViewerAndAnEmojiReplyCountsAsAReaction() {
        openChat("guardian@elmebex.test", "guardian123", "mia-drawing.png")
        // The supervisor's thumbs-up after the drawing is shown on the drawing's bubble.
        composeRule.onNodeWithText("♥ 1").assertExists()
        // The emoji reply is not rendered as a message of its own.
        assertTrue(composeRule.onAllNodesWithText("👍").fetchSemanticsNodes().isEmpty())
        composeRule.onNodeWithText("Download").performClick()
        val application = shadowOf(composeRule.activity.application)
        var chooser: Intent? = null
        composeRule.waitUntil(TIMEOUT) {
            // Each poll drains started intents until nextStartedActivity returns null and keeps
            // the first chooser. Other launches are discarded, and polling repeats until a chooser
            // appears or TIMEOUT passes.
            chooser = generateSequence { application.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the real view intent in EXTRA_INTENT. The checks below require a
        // FileProvider content Uri and the image's MIME type.
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.elmebex.mobile.fileprovider", view.data!!.authority)
        assertEquals("image/png", view.type)
    }

    @Test
    fun guardianDeletesOwnMessage() {
        openChat("guardian@elmebex.test", "guardian123", "mia-drawing.png")
        // Only one Delete action may be on screen, or onNodeWithText fails.
        composeRule.onNodeWithText("Delete").performClick()
        gone("mia-drawing.png")
        // The removal is checked both ways: the attachment name leaves and the confirmation
        // appears.
        waitForText("Message deleted.")
    }

    @Test
    fun blankMessageGetsTheServersAnswer() {
        openChat("guardian@elmebex.test", "guardian123", "See you at pickup.")
        // Send is tapped with an empty composer. The test passes only once the refusal text
        // appears.
        composeRule.onNodeWithTag("chatSend").performClick()
        waitForText("Please enter a message.")
    }

    @Test
    fun recipientsAndTitleAreSaved() {
        openChat("guardian@elmebex.test", "guardian123", "See you at pickup.")
        // The recipients editor opens. Its "Room title" label is what gone waits on to know the
        // editor has closed after saving.
        composeRule.onNodeWithTag("chatRecipients").performClick()
        waitForText("Room title")
        // Sorted by name: Claire Roy, Martin Lavoie, Nora Tremblay, Owen Gagnon.
        composeRule.onNodeWithTag("chatRecipientList").performScrollToNode(hasText("Claire Roy"))
        composeRule.onNodeWithText("Claire Roy").performClick()
        // Replacement clears the old title first; performTextInput would append to it.
        composeRule.onNodeWithTag("chatRoomTitle").performTextReplacement("Main office")
        // Save sits at the end of the scrollable recipient list, so it is scrolled into
        // composition first.
        composeRule.onNodeWithTag("chatRecipientList").performScrollToNode(hasTestTag("chatRoomSave"))
        composeRule.onNodeWithTag("chatRoomSave").performClick()
        gone("Room title")
        waitForText("Main office")
        // The exact string fixes both which recipients were saved and the order the room summary
        // lists them in.
        waitForText("Nora Tremblay, Claire Roy, Martin Lavoie")
    }

    @Test
    fun supervisorApprovesATeachersPendingPhoto() {
        openInbox("supervisor@elmebex.test", "supervisor123", "Pending approvals (1)")
        // The toggle expands the pending list. Once the only pending item is approved, the header
        // with its count disappears.
        composeRule.onNodeWithTag("chatApprovalsToggle").performClick()
        waitForText("Sand castles this morning")
        composeRule.onNodeWithText("Approve").performClick()
        waitForText("Approved sandbox.png for Tremblay family.")
        gone("Pending approvals")
    }

    @Test
    fun supervisorRepliesInAThreadAndMessagesALiveGroup() {
        openInboxThread("supervisor@elmebex.test", "supervisor123", "Tremblay family", "Did Mia nap well today?")
        send("Yes, she slept two hours.")
        waitForSent("Yes, she slept two hours.")
        // The live group is reached by its test tag, not by its label.
        composeRule.onNodeWithTag("liveGroup:11").performClick()
        waitForText("Outdoor play this afternoon.")
        send("Pickup is at the back door today.")
        // Both the group confirmation and the message text are awaited. waitForSent is not used
        // here.
        waitForText("Message sent to Sunflowers.")
        waitForText("Pickup is at the back door today.")
    }

    @Test
    fun teacherMediaToFamiliesWaitsForApproval() {
        // The teacher's own upload still waiting for approval sits under the thread's messages.
        openInboxThread("teacher@elmebex.test", "teacher123", "Tremblay family", "Sand castles this morning")
        pickFile("garden.png")
        composeRule.onNodeWithTag("chatSend").performClick()
        // The pending entry reads "Open garden.png". The exact-text query below does not match it,
        // since onAllNodesWithText defaults to whole-text matching.
        waitForText("Open garden.png")
        // Not posted: the thread shows no attachment of that name.
        assertTrue(composeRule.onAllNodesWithText("garden.png").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun resumingReloadsTheInbox() {
        openInbox("teacher@elmebex.test", "teacher123", "1 unread")
        composeRule.onNodeWithText("Tremblay family").performClick()
        waitForText("Did Mia nap well today?")
        // Opening the thread read it on the server; the thread list shows that after a resume.
        composeRule.onNodeWithText("1 unread").assertExists()
        // Dropping to STARTED and returning to RESUMED runs onPause then onResume, the resume that
        // the thread list reloads on.
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        gone("1 unread")
    }

    @Test
    fun staffChatFromTheDirectoryLandsOnItsRoom() {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("staffpage")
        // The search runs with the last-name field as it opens.
        composeRule.onNodeWithTag("staffSearch").performClick()
        // The chat action's tag exists only once search results have loaded.
        waitForTag("staffAction:chat:3001")
        composeRule.onNodeWithTag("staffAction:chat:3001").performClick()
        waitForText("Claire, can you cover the early shift on Friday?")
    }
}
