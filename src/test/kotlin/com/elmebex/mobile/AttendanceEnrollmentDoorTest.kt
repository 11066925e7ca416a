/*
 * Runs kiosk attendance, teacher attendance, enrollment signing and door unlocking against the
 * stub server through the UI, checking the stub's records through AttendancePart. Student rows and
 * actions are found by tags built from a student number and an action. The helpers tap and shown
 * work by tag, and openSunflowers signs in as the kiosk and waits for the group's list. The door
 * tests control location through Robolectric shadows: granted permissions, simulated fixes and a
 * delivered permission denial. The signing test plays the signer page's part itself, fetching the
 * signed page over HTTP and handing its link to the app's WebViewClient.
 */
package com.elmebex.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elmebex.stub.AttendancePart
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that every student of a group and every enrollment control is on screen.
@Config(qualifiers = "w400dp-h1000dp")
class AttendanceEnrollmentDoorTest : StubAppTest() {
    /**
     * This is a getter because the stub server is replaced for each test.
     */
    private val part get() = AttendancePart.of(stub)

    private fun tap(tag: String) = composeRule.onNodeWithTag(tag).performClick()

    /**
     * Querying all matching nodes returns false when nothing matches, where a single-node lookup
     * would throw.
     */
    private fun shown(tag: String) = composeRule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun openSunflowers() {
        signIn("kiosk@elmebex.test", "kiosk123")
        waitForTag("attendanceGroup:Sunflowers")
        tap("attendanceGroup:Sunflowers")
        // This student's check-in action appears only once the group's student list has loaded.
        waitForTag("attendanceAction:503:checkin")
    }

    @Test
    fun kioskChecksStudentInAndCountsFollow() {
        signIn("kiosk@elmebex.test", "kiosk123")
        waitForText("Students on site: 3")
        tap("attendanceGroup:Sunflowers")
        waitForTag("attendanceAction:503:checkin")
        tap("attendanceAction:503:checkin")
        waitForText("Ava Gagnon checked in at")
        // The on-site count goes from 3 to 4 after the check-in.
        waitForText("Students on site: 4")
        // Checked in, Ava may now go to homework or leave, but not check in again.
        waitForTag("attendanceAction:503:homeworkin")
        assertTrue(shown("attendanceAction:503:checkout"))
        assertFalse(shown("attendanceAction:503:checkin"))
        assertTrue(part.studentTime("503", "in").isNotEmpty())
    }

    @Test
    fun letterFilterAndGroupAreKeptAcrossRestart() {
        openSunflowers()
        tap("attendanceLetter:Z")
        // Zoe's row was already there before the filter: wait for Ava's to go.
        waitFor("list without attendanceAction:503:checkin") { !shown("attendanceAction:503:checkin") }
        waitForTag("attendanceAction:711:homeworkout")
        // Recreating the activity checks that both the letter filter and the open group are
        // restored.
        composeRule.activityRule.scenario.recreate()
        waitForTag("attendanceAction:711:homeworkout")
        assertFalse(shown("attendanceAction:503:checkin"))
    }

    @Test
    fun untouchedGroupGoesBackToGroups() {
        openSunflowers()
        // 200 seconds have passed without a touch, which is still under the 300-second limit.
        composeRule.mainClock.advanceTimeBy(200_000)
        tap("attendanceLetter:")
        // A touch restarts the 300 seconds the kiosk profile allows.
        composeRule.mainClock.advanceTimeBy(250_000)
        assertTrue(shown("attendanceAction:503:checkin"))
        // With 60 more seconds, 310 seconds have passed since the touch, which exceeds the limit,
        // so the kiosk returns to the group list.
        composeRule.mainClock.advanceTimeBy(60_000)
        waitForTag("attendanceGroup:Acorns")
        assertFalse(shown("attendanceAction:503:checkin"))
    }

    @Test
    fun teacherTakesClassroomAttendanceOfOwnGroupOnly() {
        signIn("teacher@elmebex.test", "teacher123")
        open("attendancepage")
        waitForTag("attendanceGroup:Sunflowers")
        // The teacher sees only their own group, so this other group has no tile.
        assertFalse(shown("attendanceGroup:Acorns"))
        tap("attendanceGroup:Sunflowers")
        waitForTag("attendanceAction:711:homeworkout")
        tap("attendanceAction:711:homeworkout")
        waitForText("Zoe Martin came out of homework at")
        waitForTag("attendanceAction:711:checkout")
    }

    @Test
    fun enrollmentCodeOpensFilesAndSigningClosesSigner() {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("enrollmentspage")
        composeRule.onNodeWithTag("enrollmentNumber").performTextInput("e1001")
        tap("enrollmentStart")
        waitForText("A code was sent to j********@example.test.")
        // The next wait confirms that the stub rejects this code.
        composeRule.onNodeWithTag("enrollmentCode").performTextInput("000000")
        tap("enrollmentVerify")
        waitForText("That code does not match")
        // The real code is read from the stub's records for this enrollment.
        composeRule.onNodeWithTag("enrollmentCode").performTextReplacement(part.enrollmentCode("E1001"))
        tap("enrollmentVerify")
        waitForText("Code verified. 2 files to sign.")
        tap("enrollmentFile:301")
        waitForTag("enrollmentSigner")

        val webView = findWebView(composeRule.activity.window.decorView)!!
        // The shadow exposes the URL the app loaded into the signer WebView.
        val signerUrl = shadowOf(webView).lastLoadedUrl
        assertTrue(signerUrl, signerUrl.contains("enrollmentsign-1-0-99A.html"))
        // The page's Sign button, then the page it goes on to, as the WebView would load them.
        val signed = URL("$signerUrl&sign=1").readText()
        // The first link to enrollmentFiles.html is taken from the signed page, and its
        // HTML-escaped ampersands are restored.
        val next = Regex("href=\"(enrollmentFiles\\.html[^\"]*)\"").find(signed)!!.groupValues[1].replace("&amp;", "&")
        composeRule.runOnUiThread {
            // The relative link is resolved against the signer URL and offered to the app's
            // WebViewClient on the UI thread, as a WebView navigation would be. The app then
            // closes the signer and refreshes the file list.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, URL(URL(signerUrl), next).toString())
        }
        waitForText("1 file to sign.")
        assertFalse(shown("enrollmentFile:301"))
        assertTrue(shown("enrollmentFile:302"))
        assertTrue(part.isSigned("301"))
    }

    @Test
    fun doorUnlocksOnlyNearTheCentre() {
        // Only fine location is granted, which satisfies the screen's check for either permission.
        shadowOf(composeRule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("supervisor@elmebex.test", "supervisor123")
        open("unlockdoorpage")
        // The first position gets the server's distance refusal. The second, nearer position gets
        // the unlock, and the stub records exactly one unlock.
        placeDevice(45.5200, -73.5540)
        tap("unlockDoorButton")
        waitForText("the door unlocks within 100 m.")
        placeDevice(45.5089, -73.5541)
        tap("unlockDoorButton")
        waitForText("The North Campus door is unlocked.")
        assertEquals(listOf("supervisor@elmebex.test|North Campus"), part.unlocks())
    }

    @Test
    fun deniedPermissionSaysSo() {
        signIn("supervisor@elmebex.test", "supervisor123")
        open("unlockdoorpage")
        tap("unlockDoorButton")
        // The permission request is answered directly through the activity, with every requested
        // permission denied.
        val request = shadowOf(composeRule.activity).lastRequestedPermission
        composeRule.runOnUiThread {
            composeRule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            )
        }
        waitForText("The door unlocks only with the location permission.")
        // A refused permission must never reach the server.
        assertTrue(part.unlocks().isEmpty())
    }

    @Test
    fun missingLocationSaysSo() {
        // The permission is granted but no fix is simulated, so lastKnownLocation returns null.
        shadowOf(composeRule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("teacher@elmebex.test", "teacher123")
        open("unlockdoorpage")
        tap("unlockDoorButton")
        waitForText("The device's location is not available.")
    }

    private fun placeDevice(latitude: Double, longitude: Double) {
        val locationManager = composeRule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                // The fix is stamped with the current time, so lastKnownLocation picks it when it
                // compares fixes by time.
                time = System.currentTimeMillis()
            }
        )
    }

    /**
     * This is a depth-first search of the view tree for the first WebView.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
