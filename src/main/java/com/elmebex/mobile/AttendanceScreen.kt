/*
 * Drives the attendance screen from Compose state holders that are passed by reference to
 * top-level functions. reload hands them to loadAttendance, which fetches a
 * StaffAttendanceSnapshot for the selected group and letter and writes the server's selection back
 * into the holders and into shared preferences. With no group selected the screen lists the
 * groups; otherwise it shows the letter filter and the students, whose actions go to
 * updateStaffAttendance with the same holders. A tick set by markAttendanceActivity keys the
 * effect that clears the open group after the profile's timeout.
 */
package com.elmebex.mobile

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Campus attendance (kiosk and office) or a teacher's classroom attendance: the on-site counts,
 * the groups, and once a group is open its students, filtered by letter, with the actions each
 * one allows. An open group goes back to the groups after attendancePopupTimeoutSeconds without
 * a touch, so a kiosk left alone never shows one group's children.
 */
@Composable
fun AttendanceScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, mode: StaffAttendanceMode) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val sharedPrefs = remember { context.getSharedPreferences("elmebex_android", Context.MODE_PRIVATE) }
    // Each mode keeps its own selection. For example, CAMPUS reads and writes
    // elmebex.attendance.campus.group and elmebex.attendance.campus.alpha.
    val prefsKey = "elmebex.attendance.${mode.name.lowercase()}"
    val isLoading = remember { mutableStateOf(false) }
    val isUpdating = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val actionMessage = remember { mutableStateOf("") }
    // The screen reopens on the group saved last time; an empty string means the group list.
    val selectedGroupKey = remember { mutableStateOf(sharedPrefs.getString("$prefsKey.group", "").orEmpty()) }
    val selectedAlphaKey = remember { mutableStateOf(sharedPrefs.getString("$prefsKey.alpha", "").orEmpty()) }
    val snapshot = remember { mutableStateOf<StaffAttendanceSnapshot?>(null) }
    // Holds the wall-clock time of the last touch, 0 before any touch. Only its change matters,
    // because it keys the timeout effect.
    val attendanceActivityTick = remember { mutableStateOf(0L) }

    // Every reload reads the selection holders, so a change of group or letter only sets them.
    val reload = { showLoader: Boolean ->
        loadAttendance(
            coroutineScope = coroutineScope,
            mode = mode,
            sharedPrefs = sharedPrefs,
            prefsKey = prefsKey,
            sessionViewModel = sessionViewModel,
            profile = profile,
            isLoading = isLoading,
            errorMessage = errorMessage,
            selectedGroupKey = selectedGroupKey,
            selectedAlphaKey = selectedAlphaKey,
            snapshot = snapshot,
            actionMessage = actionMessage,
            showLoader = showLoader
        )
    }
    // Picking a group always clears the letter, since the letter list belongs to a group.
    // selectGroup("") is how the screen returns to the group list; it marks activity and reloads
    // with the loader.
    val selectGroup = { groupKey: String ->
        markAttendanceActivity(attendanceActivityTick)
        selectedGroupKey.value = groupKey
        selectedAlphaKey.value = ""
        reload(true)
    }

    // Loads on first composition and again whenever the mode or the profile's session changes.
    LaunchedEffect(mode, profile.session) { reload(true) }
    // Restarted by every touch; runs out only when the open group has been left alone.
    LaunchedEffect(selectedGroupKey.value, attendanceActivityTick.value) {
        // With no group open there is nothing to hide, so no timer runs.
        if (selectedGroupKey.value.isBlank()) return@LaunchedEffect
        // Converts seconds to milliseconds; for example, 30 gives a 30000 ms wait. A touch changes
        // the tick key, which cancels this wait and starts a fresh one.
        delay(profile.attendancePopupTimeoutSeconds * 1000L)
        // Reached only when the full wait passed untouched; it goes back to the group list and
        // reloads.
        selectGroup("")
    }

    val current = snapshot.value
    // The root column hands its pointer events to attendanceActivityLoop together with the tick
    // holder.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { awaitPointerEventScope { attendanceActivityLoop(attendanceActivityTick) } }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (current != null) {
            Text(
                text = "Students on site: ${current.studentsOnSite} · Staff on site: ${current.staffOnSite}",
                color = Ink,
                fontWeight = FontWeight.Bold
            )
            // Blank server fields add no row.
            if (current.currentTime.isNotBlank()) Text(text = current.currentTime, color = Muted)
            if (current.message.isNotBlank()) Text(text = current.message, color = Muted)
        }
        if (isLoading.value) CircularProgressIndicator(color = Primary)
        if (errorMessage.value.isNotBlank()) Text(text = errorMessage.value, color = Accent)
        if (actionMessage.value.isNotBlank()) {
            Text(text = actionMessage.value, color = Primary, modifier = Modifier.testTag("attendanceMessage"))
        }
        // Until a snapshot exists, only the counts, loader and messages can show. A failed first
        // load therefore leaves just the error text.
        if (current == null) return@Column

        // A blank group key selects the group list; the return below keeps the group detail from
        // being drawn under it.
        if (selectedGroupKey.value.isBlank()) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by rawName, and a lazy list requires unique keys, so the
                // server's raw group names must not repeat.
                items(current.groups, key = { it.rawName }) { group ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = CardBackground),
                        border = BorderStroke(1.dp, CardBorder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("attendanceGroup:${group.rawName}")
                            .clickable(onClick = GroupSummarySelectAction(onSelectGroup = selectGroup, group = group))
                    ) {
                        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(text = group.displayName, color = Ink, modifier = Modifier.weight(1f))
                            Text(text = "${group.total} students", color = Muted)
                        }
                    }
                }
            }
            return@Column
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same path as the timeout: clears the group and the letter and reloads.
            OutlinedButton(onClick = { selectGroup("") }, modifier = Modifier.testTag("attendanceAllGroups")) {
                Text("All groups")
            }
            // Shows the server's name for the open group, taken from the snapshot rather than the
            // requested key.
            Text(text = current.selectedGroup, color = Ink, fontWeight = FontWeight.Bold)
        }
        // The letter filter: "All" clears it; the server says which letters its students start with.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            (listOf("") + current.alphaList).forEach { letter ->
                FilterChip(
                    selected = selectedAlphaKey.value == letter,
                    onClick = {
                        selectedAlphaKey.value = letter
                        reload(true)
                    },
                    label = { Text(letter.ifBlank { "All" }) },
                    modifier = Modifier.testTag("attendanceLetter:$letter")
                )
            }
        }
        // The server already filtered these students by the selected letter; no filtering happens
        // on the device.
        val students = current.students
        // Actions run in the screen's scope and receive the same holders that reload uses,
        // together with isUpdating and actionMessage.
        val studentItemContent = AttendanceStudentItemContent(
            items = students,
            isUpdating = isUpdating.value,
            onUserActivity = { markAttendanceActivity(attendanceActivityTick) },
            onAction = { student, action ->
                coroutineScope.launch {
                    updateStaffAttendance(
                        mode = mode,
                        sessionViewModel = sessionViewModel,
                        profile = profile,
                        action = action,
                        student = student,
                        isUpdating = isUpdating,
                        actionMessage = actionMessage,
                        selectedGroupKey = selectedGroupKey,
                        selectedAlphaKey = selectedAlphaKey,
                        coroutineScope = coroutineScope,
                        sharedPrefs = sharedPrefs,
                        prefsKey = prefsKey,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        snapshot = snapshot
                    )
                }
            }
        )
        // The pointer input is keyed on Unit, so it is installed once. Its callback only touches
        // the tick holder, which never changes identity.
        LazyColumn(
            modifier = Modifier.pointerInput(
                Unit,
                AttendanceDetailPointerInput(onUserActivity = { markAttendanceActivity(attendanceActivityTick) })
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are addressed by index. The key helper casts each item to
            // StaffAttendanceStudentEntry and uses its id, so student ids must be unique within
            // one snapshot.
            items(
                count = students.size,
                key = AttendanceItemKeyAtIndex(key = { (it as StaffAttendanceStudentEntry).id }, items = students),
                contentType = AttendanceItemContentTypeAtIndex(contentType = AttendanceItemContentTypeDefault, items = students),
                itemContent = { index -> studentItemContent(this, index) }
            )
        }
    }
}

/**
 * Loads the snapshot for the selected group and letter and keeps the server's selection, in the
 * holders and in sharedPrefs, so the screen reopens where it was left. showLoader is false for
 * the quiet reload after an action, which also keeps that action's message on screen.
 */
internal fun loadAttendance(
    coroutineScope: CoroutineScope,
    mode: StaffAttendanceMode,
    sharedPrefs: SharedPreferences,
    prefsKey: String,
    sessionViewModel: SessionViewModel,
    profile: AuthProfile,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    selectedGroupKey: MutableState<String>,
    selectedAlphaKey: MutableState<String>,
    snapshot: MutableState<StaffAttendanceSnapshot?>,
    actionMessage: MutableState<String>,
    showLoader: Boolean
) {
    // Runs in the screen's scope, so it is cancelled when the screen leaves composition.
    coroutineScope.launch {
        // Only a loader reload clears the previous action message; a quiet reload after an action
        // leaves it on screen.
        if (showLoader) {
            isLoading.value = true
            actionMessage.value = ""
        }
        // Any earlier error is cleared at the start of every load, quiet or not.
        errorMessage.value = ""
        try {
            // The view model's Application is the context for the request.
            val appContext = sessionViewModel.getApplication<Application>()
            // The mode only picks the endpoint; both calls take the same profile, group and
            // letter.
            val result = when (mode) {
                StaffAttendanceMode.CAMPUS -> ElmebexApi.fetchAttendance(
                    context = appContext,
                    profile = profile,
                    groupName = selectedGroupKey.value,
                    alpha = selectedAlphaKey.value
                )
                StaffAttendanceMode.CLASSROOM -> ElmebexApi.fetchClassroomAttendance(
                    context = appContext,
                    profile = profile,
                    groupName = selectedGroupKey.value,
                    alpha = selectedAlphaKey.value
                )
            }
            snapshot.value = result
            // The server's selection replaces what was asked, so the holders always match the
            // snapshot on screen. Setting them starts no reload, but a changed group key restarts
            // the timeout effect.
            selectedGroupKey.value = result.selectedGroup
            selectedAlphaKey.value = result.selectedAlpha
            // The saved selection is the server's, so the next launch reopens on what was last
            // shown.
            sharedPrefs.edit()
                .putString("$prefsKey.group", result.selectedGroup)
                .putString("$prefsKey.alpha", result.selectedAlpha)
                .apply()
        } catch (_: ElmebexApiError.MobileSessionInvalidated) {
            // A dropped session goes to the view model; the previous snapshot stays in place.
            sessionViewModel.handleMobileSessionInvalidated()
        } catch (error: Exception) {
            // On any other failure the previous snapshot stays on screen under the error text; a
            // failure with no message gets the fallback.
            errorMessage.value = error.message ?: "Unable to load attendance right now."
        }
        // Cleared after success and after either failure, including quiet reloads that never set
        // it.
        isLoading.value = false
    }
}

/**
 * Records a touch on the attendance screen; the open group's timeout restarts from it.
 */
internal fun markAttendanceActivity(attendanceActivityTick: MutableState<Long>) {
    // Storing the current time makes each mark a new value, which is what restarts the timeout
    // effect.
    attendanceActivityTick.value = System.currentTimeMillis()
}

/**
 * One student: the recorded times and a button for each action the server allows now.
 */
@Composable
internal fun AttendanceStudentCard(
    entry: StaffAttendanceStudentEntry,
    isUpdating: Boolean,
    onAction: (String) -> Unit
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = entry.studentName, color = Ink, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining. For example, curriculum "Math", a blank day
            // type and start "08:00" with a blank end give "Math · 08:00".
            Text(
                text = listOf(
                    entry.curriculumName,
                    entry.dayType,
                    listOf(entry.startTime, entry.endTime).filter { it.isNotBlank() }.joinToString("–")
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = Muted
            )
            // Only the times already recorded are listed, always in the order in, homework in,
            // homework out, out.
            listOf(
                "In" to entry.attendanceIn,
                "Homework in" to entry.homeworkIn,
                "Homework out" to entry.homeworkOut,
                "Out" to entry.attendanceOut
            ).filter { it.second.isNotBlank() }.forEach { (label, time) ->
                Text(text = "$label: $time", color = Ink)
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The first value of each triple is the action code handed to onAction. One button
                // appears per action the entry allows, and every button is disabled while any
                // update runs.
                listOf(
                    Triple("checkin", "Check in", entry.canCheckIn),
                    Triple("homeworkin", "Homework in", entry.canHomeworkIn),
                    Triple("homeworkout", "Homework out", entry.canHomeworkOut),
                    Triple("checkout", "Check out", entry.canCheckOut)
                ).filter { it.third }.forEach { (action, label) ->
                    Button(
                        onClick = { onAction(action) },
                        enabled = !isUpdating,
                        colors = ButtonDefaults.buttonColors(containerColor = Primary),
                        modifier = Modifier.testTag("attendanceAction:${entry.studentId}:$action")
                    ) {
                        Text(label)
                    }
                }
            }
        }
    }
}
