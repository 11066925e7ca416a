/*
 * Shows one week of timesheet hours as editable rows per role, with daily totals, notes and audit
 * history, and the buttons to save, submit, approve, reject or reset that week. Loading and every
 * button go through act, which marks the screen busy, runs the request, shows its message and then
 * calls reload. After a successful action the rows are therefore rebuilt from the server's copy.
 * The week is chosen by weekOffset; changing it or the target's teacher id restarts the
 * LaunchedEffect, which clears the message and loads again. Cell edits live only in the rows state
 * list until a button sends them.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One week of hours, for the signed-in user or for [target] (a supervisor opening a staff
 * member's week from the directory). Week offsets are relative to the current week.
 */
@Composable
internal fun TimesheetScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, target: StaffTimesheetTarget?) {
    // The application context is cast to Application for the API calls.
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val teacherId = target?.teacherId.orEmpty()
    // Zero is the current week; Previous from 0 gives -1, the week before, and Next gives 1.
    var weekOffset by remember(teacherId) { mutableIntStateOf(0) }
    var snapshot by remember(teacherId) { mutableStateOf<StaffTimesheetSnapshot?>(null) }
    // The week's rows as editable copies; every reload rebuilds them from the server, which drops
    // cell edits not yet sent.
    val rows = remember(teacherId) { mutableStateListOf<EditableTimesheetRow>() }
    var note by remember(teacherId) { mutableStateOf("") }
    var message by remember(teacherId) { mutableStateOf("") }
    var isBusy by remember(teacherId) { mutableStateOf(false) }

    // Loads the week for the current offset and target, then replaces the snapshot and every row.
    suspend fun reload() {
        val loaded = ElmebexApi.fetchTimesheet(
            context = appContext,
            profile = profile,
            weekOffset = weekOffset,
            teacherId = teacherId
        )
        snapshot = loaded
        rows.clear()
        rows.addAll(loaded.rows.map(::EditableTimesheetRow))
        // A blank server message keeps the one already shown, so the text an action set is not
        // wiped by the reload after it.
        if (loaded.message.isNotBlank()) message = loaded.message
    }

    // Every call shows the server's message, or the failure's, and leaves the week as reloaded.
    fun act(failure: String, action: suspend () -> String?) {
        scope.launch {
            isBusy = true
            try {
                // Null means nothing to report, as for plain loads. Any other result is shown and
                // clears the note, since each action that returns one sends that note.
                val result = action()
                if (result != null) {
                    message = result
                    note = ""
                }
                // Reload runs inside the same try, so if the action succeeds but the reload fails,
                // the failure text replaces the action's message.
                reload()
            } catch (error: ElmebexApiError.MobileSessionInvalidated) {
                // An invalidated session goes to the sign-out handling and leaves the message as
                // it was.
                sessionViewModel.handleMobileSessionInvalidated()
            } catch (error: Exception) {
                message = failure
            }
            // Reached after every caught outcome, re-enabling the buttons.
            isBusy = false
        }
    }

    // Runs again whenever the target or the week changes; the old message is cleared first and the
    // action returns null, so this is a plain reload.
    LaunchedEffect(teacherId, weekOffset) {
        message = ""
        act("Unable to load the timesheet right now.") { null }
    }

    val week = snapshot
    // False until a week has loaded, and whenever the server marks the week as not editable.
    val editable = week?.isEditable == true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing weekOffset is all these buttons do; the LaunchedEffect does the loading.
            // Both are disabled while busy, so a step cannot start during another request.
            OutlinedButton(onClick = { weekOffset -= 1 }, enabled = !isBusy, modifier = Modifier.testTag("previousWeek")) {
                Text("Previous")
            }
            Text(
                text = week?.weekLabel.orEmpty(),
                modifier = Modifier.weight(1f).testTag("weekLabel"),
                color = Ink,
                fontWeight = FontWeight.SemiBold
            )
            OutlinedButton(onClick = { weekOffset += 1 }, enabled = !isBusy, modifier = Modifier.testTag("nextWeek")) {
                Text("Next")
            }
        }
        if (message.isNotBlank()) {
            Text(message, color = Primary, modifier = Modifier.testTag("timesheetMessage"))
        }
        // Below the navigation row nothing is drawn until a week has loaded.
        if (week == null) return@Column
        // The server's name wins; the name the directory passed is used only when that is blank.
        Text(
            text = week.teacherName.ifBlank { target?.displayName.orEmpty() },
            color = Ink,
            style = MaterialTheme.typography.titleMedium
        )
        Text("Week ${week.weekNumber} from ${week.weekStartDate}", color = Muted)
        Text("Status: ${week.statusText}", color = Ink, modifier = Modifier.testTag("timesheetStatus"))

        rows.forEachIndexed { rowIndex, row ->
            TimeLeaveCard {
                Text(row.roleName, color = Ink, fontWeight = FontWeight.SemiBold)
                // trim only cuts the ends, so a blank unit leaves no trailing space, while inner
                // gaps from other blank fields stay.
                Text(
                    "${row.payRate} ${row.rateType} · suggested ${row.suggestedHours} ${row.unit}".trim(),
                    color = Muted
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One field per day, and a row with fewer values than days shows empty cells.
                    // An edit pads the values with empty strings up to that day: three values and
                    // dayIndex 5 add three to reach size 6 before index 5 is set. Cells are
                    // enabled on an editable week and also whenever it can be approved, so a
                    // supervisor's edits go out with Approve.
                    week.days.forEachIndexed { dayIndex, day ->
                        OutlinedTextField(
                            value = row.values.getOrElse(dayIndex) { "" },
                            onValueChange = { value ->
                                // A changed copy replaces the row, so the state list tells Compose.
                                val values = row.values.toMutableList()
                                while (values.size <= dayIndex) values.add("")
                                values[dayIndex] = value
                                rows[rowIndex] = row.copy(values = values)
                            },
                            label = { Text(day.label) },
                            enabled = editable || week.canApprove,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.width(96.dp).testTag("timesheetCell:$rowIndex:$dayIndex")
                        )
                    }
                }
                Text(
                    "Total: ${row.totalString()}",
                    color = Ink,
                    modifier = Modifier.testTag("timesheetRowTotal:$rowIndex")
                )
            }
        }

        TimeLeaveCard {
            Text("Daily totals", color = Ink, fontWeight = FontWeight.SemiBold)
            // Totals are read by day index; a missing total shows as empty text.
            week.days.forEachIndexed { index, day ->
                Text(
                    "${day.label}: entered ${week.enteredTotals.getOrElse(index) { "" }}, " +
                        "logged ${week.loggedTotals.getOrElse(index) { "" }}",
                    color = Muted
                )
            }
        }

        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text("Note") },
            modifier = Modifier.fillMaxWidth().testTag("timesheetNote")
        )
        // A lambda, so each button sends the rows as they stand at click time.
        val rowsToSend = { rows.map { it.asSnapshotRow() } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving and submitting are for one's own week; a supervisor acts on others' weeks below.
            if (target == null && editable) {
                Button(onClick = {
                    act("Unable to save the timesheet right now.") {
                        ElmebexApi.saveTimesheet(
                            context = appContext,
                            profile = profile,
                            weekOffset = weekOffset,
                            rows = rowsToSend(),
                            note = note
                        )
                    }
                }, enabled = !isBusy, modifier = Modifier.testTag("saveTimesheet")) { Text("Save") }
                Button(onClick = {
                    act("Unable to submit the timesheet right now.") {
                        ElmebexApi.submitTimesheet(
                            context = appContext,
                            profile = profile,
                            weekOffset = weekOffset,
                            rows = rowsToSend(),
                            note = note
                        )
                    }
                }, enabled = !isBusy, modifier = Modifier.testTag("submitTimesheet")) { Text("Submit") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Approve sends the edited rows with the target's teacherId; Reject and Reset send
            // only the note.
            if (week.canApprove) {
                Button(onClick = {
                    act("Unable to approve the timesheet right now.") {
                        ElmebexApi.approveTimesheet(
                            context = appContext,
                            profile = profile,
                            weekOffset = weekOffset,
                            teacherId = teacherId,
                            rows = rowsToSend(),
                            note = note
                        )
                    }
                }, enabled = !isBusy, modifier = Modifier.testTag("approveTimesheet")) { Text("Approve") }
            }
            if (week.canReject) {
                OutlinedButton(onClick = {
                    act("Unable to reject the timesheet right now.") {
                        ElmebexApi.rejectTimesheet(
                            context = appContext,
                            profile = profile,
                            weekOffset = weekOffset,
                            teacherId = teacherId,
                            note = note
                        )
                    }
                }, enabled = !isBusy, modifier = Modifier.testTag("rejectTimesheet")) { Text("Reject") }
            }
            if (week.canReset) {
                OutlinedButton(onClick = {
                    act("Unable to reset the timesheet right now.") {
                        ElmebexApi.resetTimesheet(
                            context = appContext,
                            profile = profile,
                            weekOffset = weekOffset,
                            teacherId = teacherId,
                            note = note
                        )
                    }
                }, enabled = !isBusy, modifier = Modifier.testTag("resetTimesheet")) { Text("Reset") }
            }
        }

        // Notes, status changes and hours changes each become one line of text; an empty list
        // draws no section.
        TimeLeaveSection("Notes", week.notes.map { "${it.timestamp} ${it.author}: ${it.note}" })
        TimeLeaveSection(
            "Status history",
            week.statusAudit.map { "${it.timestamp} ${it.author}: status ${it.oldStatus} → ${it.newStatus} ${it.note}" }
        )
        TimeLeaveSection(
            "Hours history",
            week.hoursAudit.map {
                "${it.timestamp} ${it.author}: ${it.roleName} ${it.timeDate} ${it.oldHours} → ${it.newHours}"
            }
        )
    }
}

/** The bordered card both the timesheet and the leave screens group their content in. */
@Composable
internal fun TimeLeaveCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Same look as StaffCard but with a 12dp inset instead of 16dp.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** A titled list of lines; nothing is drawn when there are none. */
@Composable
internal fun TimeLeaveSection(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    TimeLeaveCard {
        Text(title, color = Ink, fontWeight = FontWeight.SemiBold)
        lines.forEach { Text(it, color = Muted) }
    }
}
