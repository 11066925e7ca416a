/*
 * Builds the staff screens (a directory search, a per-person edit form, and a pay stub list with
 * one stub's detail) from a few shared widgets. Every server call goes through staffRequest, which
 * turns an invalidated session into the sign-out handling and any other exception into a fixed
 * message the screen shows. It returns null in both cases, so callers act only on a real result.
 * The edit and payroll screens key all their state and their loading LaunchedEffect on the
 * target's teacher id, so opening a different person starts afresh. A busy or loading flag is set
 * before each request and cleared after it, disabling buttons and clickable cards in between,
 * while navigation is left to the callbacks the directory is given.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** What every directory entry offers; the action picks the destination the root opens. */
private val staffDirectoryActions = listOf(
    StaffDirectoryActionItem(title = "Chat", subtitle = "Campus chat", icon = "chat", action = "chat"),
    StaffDirectoryActionItem(title = "Edit", subtitle = "Profile and access", icon = "edit", action = "edit"),
    StaffDirectoryActionItem(title = "Timesheet", subtitle = "Weekly hours", icon = "timesheet", action = "timesheet"),
    StaffDirectoryActionItem(title = "Payroll", subtitle = "Pay stubs", icon = "payroll", action = "payroll"),
    StaffDirectoryActionItem(title = "Expenses", subtitle = "Monthly expenses", icon = "expenses", action = "expenses"),
)

/**
 * Maps a directory action's icon key to its vector; every key in staffDirectoryActions has a case,
 * and any other key, a blank one included, gets the Info icon.
 */
private fun staffActionIcon(icon: String): ImageVector = when (icon) {
    "chat" -> Icons.Filled.Email
    "edit" -> Icons.Filled.Edit
    "timesheet" -> Icons.Filled.DateRange
    "payroll" -> Icons.Filled.AccountBox
    "expenses" -> Icons.Filled.ShoppingCart
    else -> Icons.Filled.Info
}

/**
 * Runs one request of the staff screens: a session replaced elsewhere signs out, any other
 * failure hands [failure] to [onFailure]; both give null.
 */
internal suspend fun <T> staffRequest(
    sessionViewModel: SessionViewModel,
    failure: String,
    onFailure: (String) -> Unit,
    call: suspend () -> T,
): T? = try {
    // The call's own result passes through unchanged; if T is itself nullable, a null result looks
    // the same to the caller as a handled failure.
    call()
} catch (invalidated: ElmebexApiError.MobileSessionInvalidated) {
    // This catch comes before the general one, so a session error ends in the sign-out handling
    // alone and onFailure is not called with the failure text.
    sessionViewModel.handleMobileSessionInvalidated()
    null
} catch (error: Exception) {
    // The exception's own text is dropped; the screen only ever sees the fixed failure string its
    // caller passed in.
    onFailure(failure)
    null
}

/** Downloads an employment document or a receipt and hands it to a viewer app. */
internal suspend fun openStaffFile(appContext: Application, url: String, fileName: String) {
    // The kind comes from the text after the last dot, lowercased: "Scan.JPG" gives "jpg" and so
    // "image", and "contract.pdf" gives "pdf". With no dot the whole name is tested, so "report"
    // falls to "pdf", as does any unlisted extension such as "docx".
    val kind = when (fileName.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "heif" -> "image"
        else -> "pdf"
    }
    // The same kind goes to both the download and the open call, so both see the same image or pdf
    // choice.
    openLocalFile(appContext, downloadGenericAttachment(appContext, url, fileName, kind), kind, "Open Document")
}

@Composable
internal fun StaffScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the 16dp inset lies inside the scrolling area and
    // scrolls with the content; the 12dp spacing separates every child a screen adds.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
internal fun StaffCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied before fillMaxWidth, so a test tag or clickable handler
    // passed in acts on the whole full-width card.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * A single-line text field. The number flag only switches the keyboard to Decimal and does not
 * block other characters, so callers that need digits filter them in onValueChange, as the notify
 * fields do.
 */
@Composable
internal fun StaffField(
    label: String,
    value: String,
    tag: String,
    number: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

@Composable
internal fun StaffCheck(label: String, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    // Only the checkbox carries the test tag and toggles; tapping the label text does nothing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
        Text(label, color = Ink)
    }
}

/** A label and its value on one line; blank values are left out. */
@Composable
internal fun StaffValue(label: String, value: String) {
    // Returning early skips the label as well, so callers pass optional fields without checking
    // them first.
    if (value.isBlank()) return
    Row(modifier = Modifier.fillMaxWidth()) {
        // Label and value split the row one to two, so on a 300dp row the label gets 100dp and the
        // value 200dp.
        Text(label, color = Muted, modifier = Modifier.weight(1f))
        // The value has its share of the row too, so a long one wraps instead of squeezing the label away.
        Text(value, color = Ink, textAlign = TextAlign.End, modifier = Modifier.weight(2f))
    }
}

@Composable
internal fun StaffMessage(message: String) {
    if (message.isNotBlank()) Text(message, color = Primary, modifier = Modifier.testTag("staffMessage"))
}

/** The STAFF screen: search the staff by name or email and act on each result. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StaffDirectoryScreen(
    sessionViewModel: SessionViewModel,
    profile: AuthProfile,
    onOpenChat: (Int) -> Unit,
    onEdit: (StaffEditTarget) -> Unit,
    onTimesheet: (StaffTimesheetTarget) -> Unit,
    onPayroll: (StaffPayrollTarget) -> Unit,
    onExpenses: (StaffExpenseTarget) -> Unit,
) {
    // The application context comes from the view model and is passed to every request of this
    // screen.
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    // The search inputs, the last result and the status text sit in one state value; each change
    // replaces it with a copy.
    var state by remember { mutableStateOf(StaffDirectoryUiState()) }
    // Kept apart from state so Search is disabled while a request is in flight, and a second
    // search cannot be launched on top of it.
    var isSearching by remember { mutableStateOf(false) }

    StaffScreenColumn {
        StaffField("First name", state.firstName, "staffFirstName") { state = state.copy(firstName = it) }
        StaffField("Last name", state.lastName, "staffLastName") { state = state.copy(lastName = it) }
        StaffField("Email", state.email, "staffEmail") { state = state.copy(email = it) }
        Button(
            onClick = {
                scope.launch {
                    isSearching = true
                    // On failure only statusMessage changes, so the previous results stay on
                    // screen under the error text.
                    val found = staffRequest(sessionViewModel, "Unable to search staff right now.", { state = state.copy(statusMessage = it) }) {
                        ElmebexApi.searchStaff(
                            context = appContext,
                            profile = profile,
                            firstName = state.firstName.trim(),
                            lastName = state.lastName.trim(),
                            email = state.email.trim()
                        )
                    }
                    // A result replaces the list and marks that a search has run; its message,
                    // possibly blank, replaces any earlier error text.
                    if (found != null) state = state.copy(snapshot = found, hasSearched = true, statusMessage = found.message)
                    // Reached after both success and failure, since staffRequest returns null
                    // instead of throwing, so the button is enabled again either way.
                    isSearching = false
                }
            },
            enabled = !isSearching,
            modifier = Modifier.testTag("staffSearch")
        ) { Text("Search") }
        StaffMessage(state.statusMessage)
        val entries = state.snapshot?.entries.orEmpty()
        // The empty-result hint needs a finished search, no entries and no status text; a server
        // message for an empty result shows in its place.
        if (state.hasSearched && entries.isEmpty() && state.statusMessage.isBlank()) Text("No staff found.", color = Muted)
        // Each result card and each of its action chips is tagged with the entry id, so tags stay
        // distinct when several entries are listed.
        entries.forEach { entry ->
            StaffCard(modifier = Modifier.testTag("staffEntry:${entry.id}")) {
                Text(entry.fullName, style = MaterialTheme.typography.titleMedium, color = Ink)
                if (entry.roleDescription.isNotBlank()) Text(entry.roleDescription, color = Muted)
                if (entry.email.isNotBlank()) Text(entry.email, color = Muted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    staffDirectoryActions.forEach { item ->
                        AssistChip(
                            onClick = {
                                when (item.action) {
                                    "chat" -> scope.launch {
                                        // Chat needs a request, so it runs in a coroutine and gets
                                        // the current state together with a setter to write back.
                                        // The other actions only build a target from the entry's
                                        // teacherId and fullName and hand it to their callback. An
                                        // action string with no case here does nothing.
                                        openStaffChat(
                                            onStateChange = { state = it },
                                            state = state,
                                            entry = entry,
                                            appContext = appContext,
                                            profile = profile,
                                            onOpenChat = onOpenChat,
                                            sessionViewModel = sessionViewModel
                                        )
                                    }
                                    "edit" -> onEdit(StaffEditTarget(entry.teacherId, entry.fullName))
                                    "timesheet" -> onTimesheet(StaffTimesheetTarget(entry.teacherId, entry.fullName))
                                    "payroll" -> onPayroll(StaffPayrollTarget(entry.teacherId, entry.fullName))
                                    "expenses" -> onExpenses(StaffExpenseTarget(entry.teacherId, entry.fullName))
                                }
                            },
                            label = { Text(item.title) },
                            leadingIcon = { Icon(staffActionIcon(item.icon), contentDescription = item.subtitle) },
                            modifier = Modifier.testTag("staffAction:${item.action}:${entry.id}")
                        )
                    }
                }
            }
        }
    }
}

/**
 * The STAFF_EDIT screen: one staff member's details, flags, must time in/out and groups, saved
 * together; the employment documents open in a viewer app. A null target edits oneself.
 */
@Composable
internal fun StaffEditScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, target: StaffEditTarget?) {
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    // A null target becomes an empty teacherId, which is what the load request is sent with.
    val teacherId = target?.teacherId.orEmpty()
    // All of this screen's state is remembered under teacherId, so opening another staff member
    // starts with no form, no message and no typed notify text.
    var edit by remember(teacherId) { mutableStateOf<StaffEditSnapshot?>(null) }
    var message by remember(teacherId) { mutableStateOf("") }
    var isBusy by remember(teacherId) { mutableStateOf(false) }
    // The notify fields' text as typed (null: the loaded value), so an emptied field stays empty.
    var timeInNotifyText by remember(teacherId) { mutableStateOf<String?>(null) }
    var timeOutNotifyText by remember(teacherId) { mutableStateOf<String?>(null) }

    // Keyed on teacherId as well: a new target cancels a load still running and starts its own.
    LaunchedEffect(teacherId) {
        isBusy = true
        // On failure edit stays null, so only the error text is shown and the form never appears.
        staffRequest(sessionViewModel, "Unable to load this staff member right now.", { message = it }) {
            ElmebexApi.fetchStaffEdit(context = appContext, profile = profile, teacherId = teacherId)
        }?.let { loaded ->
            // An unknown staff member comes back with only the server's message.
            edit = loaded.takeIf { it.teacherId.isNotBlank() }
            message = loaded.message
        }
        isBusy = false
    }

    StaffScreenColumn {
        StaffMessage(message)
        val current = edit ?: return@StaffScreenColumn
        Text(current.email, color = Muted)
        // ID and SIN are shown read-only and are not part of the save request, nor is the email
        // above.
        StaffValue("ID", current.iden)
        StaffValue("SIN", current.sinMasked)
        // Each field writes a copy of current with one property changed; nothing is sent until
        // Save.
        StaffField("First name", current.firstName, "editFirstName") { edit = current.copy(firstName = it) }
        StaffField("Last name", current.lastName, "editLastName") { edit = current.copy(lastName = it) }
        StaffField("Home phone", current.homePhone, "editHomePhone") { edit = current.copy(homePhone = it) }
        StaffField("Cell phone", current.cellPhone, "editCellPhone") { edit = current.copy(cellPhone = it) }
        StaffField("Street address", current.streetAddress, "editStreet") { edit = current.copy(streetAddress = it) }
        StaffField("City", current.city, "editCity") { edit = current.copy(city = it) }
        StaffField("Province", current.province, "editProvince") { edit = current.copy(province = it) }
        StaffField("Postal code", current.postalCode, "editPostalCode") { edit = current.copy(postalCode = it) }

        Text("Access", style = MaterialTheme.typography.titleSmall, color = Primary)
        StaffCheck("Infant log", current.infantLogEnabled, "flagInfant") { edit = current.copy(infantLogEnabled = it) }
        StaffCheck("Toddler log", current.toddlerLogEnabled, "flagToddler") { edit = current.copy(toddlerLogEnabled = it) }
        StaffCheck("Preschool log", current.preschoolLogEnabled, "flagPreschool") { edit = current.copy(preschoolLogEnabled = it) }
        StaffCheck("Kindergarten log", current.kinderLogEnabled, "flagKinder") { edit = current.copy(kinderLogEnabled = it) }
        StaffCheck("Edit evaluations", current.editEvaluationEnabled, "flagEvaluation") { edit = current.copy(editEvaluationEnabled = it) }
        StaffCheck("Edit appointments", current.editAppointmentsEnabled, "flagAppointments") { edit = current.copy(editAppointmentsEnabled = it) }
        StaffCheck("Family messages", current.familyMessageEnabled, "flagFamilyMessage") { edit = current.copy(familyMessageEnabled = it) }

        Text("Must time in / out", style = MaterialTheme.typography.titleSmall, color = Primary)
        StaffField("Must time in by", current.mustTimeIn, "editMustTimeIn") { edit = current.copy(mustTimeIn = it) }
        // Shows the typed text while there is any, else the loaded number. Clearing "15" leaves
        // the field empty while the value to save becomes 0; without the typed text the field
        // would jump straight back to "0".
        StaffField("Time-in notify", timeInNotifyText ?: current.mustTimeInNotify.toString(), "editMustTimeInNotify", number = true) {
            timeInNotifyText = it.filter(Char::isDigit)
            // Non-digits are dropped, so "1a5" is stored as 15. toIntOrNull gives null for empty
            // text or a number past Int range, such as "99999999999", and both are saved as 0.
            edit = current.copy(mustTimeInNotify = it.filter(Char::isDigit).toIntOrNull() ?: 0)
        }
        StaffField("Must time out by", current.mustTimeOut, "editMustTimeOut") { edit = current.copy(mustTimeOut = it) }
        // Same handling as the time-in notify field, against its own typed text.
        StaffField("Time-out notify", timeOutNotifyText ?: current.mustTimeOutNotify.toString(), "editMustTimeOutNotify", number = true) {
            timeOutNotifyText = it.filter(Char::isDigit)
            edit = current.copy(mustTimeOutNotify = it.filter(Char::isDigit).toIntOrNull() ?: 0)
        }

        if (current.groups.isNotEmpty()) Text("Groups", style = MaterialTheme.typography.titleSmall, color = Primary)
        // A group's label falls back to its id when its name is blank; a toggle rewrites every
        // group with that id, so groups sharing an id change together.
        current.groups.forEach { group ->
            StaffCheck(group.name.ifBlank { group.id }, group.isSelected, "group:${group.id}") { checked ->
                edit = current.copy(groups = current.groups.map { if (it.id == group.id) it.copy(isSelected = checked) else it })
            }
        }
        // Save sends every text field trimmed, the flags and notify numbers as they stand, and
        // only the ids of checked groups, in the groups' order.
        Button(
            onClick = {
                scope.launch {
                    isBusy = true
                    staffRequest(sessionViewModel, "Unable to save this staff member right now.", { message = it }) {
                        ElmebexApi.saveStaffEdit(
                            context = appContext,
                            profile = profile,
                            teacherId = current.teacherId,
                            firstName = current.firstName.trim(),
                            lastName = current.lastName.trim(),
                            homePhone = current.homePhone.trim(),
                            cellPhone = current.cellPhone.trim(),
                            streetAddress = current.streetAddress.trim(),
                            city = current.city.trim(),
                            province = current.province.trim(),
                            postalCode = current.postalCode.trim(),
                            infantLogEnabled = current.infantLogEnabled,
                            toddlerLogEnabled = current.toddlerLogEnabled,
                            preschoolLogEnabled = current.preschoolLogEnabled,
                            kinderLogEnabled = current.kinderLogEnabled,
                            editEvaluationEnabled = current.editEvaluationEnabled,
                            editAppointmentsEnabled = current.editAppointmentsEnabled,
                            familyMessageEnabled = current.familyMessageEnabled,
                            mustTimeIn = current.mustTimeIn.trim(),
                            mustTimeInNotify = current.mustTimeInNotify,
                            mustTimeOut = current.mustTimeOut.trim(),
                            mustTimeOutNotify = current.mustTimeOutNotify,
                            selectedGroupIds = current.groups.filter { it.isSelected }.map { it.id }
                        )
                    }?.let { saved ->
                        // A refused save answers with only the message, so the form keeps the edits.
                        if (saved.teacherId.isNotBlank()) {
                            // An accepted save replaces the form with the server's copy, and both
                            // typed notify texts are dropped so the fields show the saved numbers.
                            edit = saved
                            timeInNotifyText = null
                            timeOutNotifyText = null
                        }
                        // Shown for accepted and refused saves alike; on a failed request
                        // onFailure has already set the message.
                        message = saved.message
                    }
                    isBusy = false
                }
            },
            enabled = !isBusy,
            modifier = Modifier.testTag("staffEditSave")
        ) { Text("Save") }

        if (current.documents.isNotEmpty()) Text("Employment documents", style = MaterialTheme.typography.titleSmall, color = Primary)
        current.documents.forEach { document ->
            StaffCard(
                modifier = Modifier.testTag("employmentDoc:${document.id}").clickable(enabled = !isBusy) {
                    scope.launch {
                        // The URL is built before the screen is marked busy; with no URL the
                        // message is set and isBusy is never touched.
                        val url = ElmebexApi.makeStaffEmploymentDocumentUrl(appContext, profile, current.teacherId, document.fileName)
                        if (url == null) {
                            message = "This document has no file to open."
                            return@launch
                        }
                        isBusy = true
                        // Download and open errors pass through staffRequest like the API calls,
                        // so an invalidated session also signs out here.
                        staffRequest(sessionViewModel, "Unable to open this document right now.", { message = it }) {
                            openStaffFile(appContext, url, document.fileName)
                        }
                        isBusy = false
                    }
                }
            ) {
                Text(document.displayName, color = Ink, fontWeight = FontWeight.SemiBold)
                StaffValue("Type", document.typeName)
                StaffValue("Expires", document.expiryDate)
            }
        }
    }
}

/**
 * The PAYROLL screen: the pay stubs of oneself (null target) or of the target teacher, and one
 * stub's detail with its pay lines, deductions and net pay.
 */
@Composable
internal fun PayrollScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, target: StaffPayrollTarget?) {
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    val teacherId = target?.teacherId.orEmpty()
    // Starts as the name the directory passed, empty for one's own stubs, and is replaced only by
    // a non-blank name from the server.
    var teacherName by remember(teacherId) { mutableStateOf(target?.displayName.orEmpty()) }
    var stubs by remember(teacherId) { mutableStateOf(emptyList<PayrollStubSummary>()) }
    var detail by remember(teacherId) { mutableStateOf<PayrollStubDetail?>(null) }
    var message by remember(teacherId) { mutableStateOf("") }
    // Starts true so the empty-list hint cannot appear before the first load answers.
    var isLoading by remember(teacherId) { mutableStateOf(true) }

    LaunchedEffect(teacherId) {
        // The reply is destructured by position into teacher name, stubs and message; a failure
        // leaves all three as they were.
        staffRequest(sessionViewModel, "Unable to load pay stubs right now.", { message = it }) {
            ElmebexApi.fetchPayrollStubs(context = appContext, profile = profile, teacherId = teacherId)
        }?.let { (teacher, loaded, serverMessage) ->
            teacherName = teacher.ifBlank { teacherName }
            stubs = loaded
            message = serverMessage
        }
        // Cleared whether the load succeeded or not, which also enables the stub cards.
        isLoading = false
    }

    StaffScreenColumn {
        if (teacherName.isNotBlank()) Text(teacherName, style = MaterialTheme.typography.titleMedium, color = Ink)
        StaffMessage(message)
        // The screen shows either the stub list or one stub's detail, chosen by whether detail is
        // set.
        val shown = detail
        if (shown == null) {
            // The hint needs the first load finished, no stubs and no message, so a server or
            // failure message shows instead.
            if (!isLoading && stubs.isEmpty() && message.isBlank()) Text("No pay stubs yet.", color = Muted)
            stubs.forEach { stub ->
                StaffCard(
                    modifier = Modifier.testTag("payStub:${stub.id}").clickable(enabled = !isLoading) {
                        scope.launch {
                            isLoading = true
                            // Clears an earlier message first, so the one shown after the click
                            // belongs to this request.
                            message = ""
                            staffRequest(sessionViewModel, "Unable to load this pay stub right now.", { message = it }) {
                                ElmebexApi.fetchPayrollStubDetail(
                                    context = appContext,
                                    profile = profile,
                                    adviceId = stub.id,
                                    teacherId = teacherId
                                )
                            }?.let { loaded ->
                                // The detail reply carries no message; a stub the server did not
                                // find comes back without its advice id.
                                if (loaded.adviceId.isBlank()) message = "This pay stub is not available." else detail = loaded
                            }
                            isLoading = false
                        }
                    }
                ) {
                    Text(stub.monthLabel, color = Ink, fontWeight = FontWeight.SemiBold)
                    StaffValue("Earnings", stub.earnings)
                    StaffValue("Paid by", stub.payMode)
                    StaffValue("Status", stub.payStatus)
                }
            }
        } else {
            // Going back only clears detail; the stub list is kept and not reloaded.
            OutlinedButton(onClick = { detail = null }, modifier = Modifier.testTag("payStubsBack")) { Text("All pay stubs") }
            PayStubDetailContent(shown)
        }
    }
}

/**
 * Lays the detail out as four cards: employee and employer, earnings, deductions, and the closing
 * totals.
 */
@Composable
private fun PayStubDetailContent(detail: PayrollStubDetail) {
    StaffCard(modifier = Modifier.testTag("payStubDetail")) {
        Text("Pay stub ${detail.adviceId}", style = MaterialTheme.typography.titleMedium, color = Ink)
        if (detail.isVoided) Text("VOIDED", color = Accent, fontWeight = FontWeight.Bold)
        StaffValue("Employee", detail.teacherName)
        StaffValue("Employee no.", detail.employeeId)
        StaffValue("SIN", detail.sin)
        // Blank parts are dropped before joining: street "1 Main St", a blank city and province
        // "ON" give "1 Main St, ON"; all blank gives an empty string, and StaffValue hides the
        // row.
        StaffValue("Address", listOf(detail.employeeStreet, detail.employeeCity, detail.employeeProvince, detail.employeePostal).filter { it.isNotBlank() }.joinToString(", "))
        StaffValue("Employer", detail.employerName)
        // The employer address goes under an empty label, so it reads as a second line of the
        // Employer row.
        StaffValue("", listOf(detail.employerStreet, detail.employerCity, detail.employerProvince).filter { it.isNotBlank() }.joinToString(", "))
        // With only one date present, that date appears alone without the dash.
        StaffValue("Pay period", listOf(detail.payBeginDate, detail.payEndDate).filter { it.isNotBlank() }.joinToString(" – "))
        StaffValue("Pay date", detail.scheduleDate)
        StaffValue("Frequency", detail.frequency)
        StaffValue("Pay type", detail.payType)
    }
    StaffCard {
        Text("Earnings", style = MaterialTheme.typography.titleSmall, color = Primary)
        // Each line's text always holds " × " and " = ", so it is never blank and every pay line
        // is shown, even with empty hours, rate or earnings; a blank description reads "Pay".
        detail.payDetails.forEach { line ->
            StaffValue(line.description.ifBlank { "Pay" }, "${line.hours} × ${line.rate} = ${line.earnings}")
        }
        StaffValue("Subsidy", detail.subsidy)
        StaffValue("Conveyance", detail.conveyance)
        StaffValue("Income", detail.income)
        StaffValue("Total income", detail.totalIncome)
    }
    StaffCard {
        Text("Deductions (current / year to date)", style = MaterialTheme.typography.titleSmall, color = Primary)
        // As with the pay lines, the " / " keeps these four rows from ever being blank, so they
        // show even when both amounts are empty.
        StaffValue("Federal tax", "${detail.currentFederal} / ${detail.ytdFederal}")
        StaffValue("Provincial tax", "${detail.currentProvincial} / ${detail.ytdProvincial}")
        StaffValue("CPP", "${detail.currentCpp} / ${detail.ytdCpp}")
        StaffValue("EI", "${detail.currentEi} / ${detail.ytdEi}")
        StaffValue("Total deductions", detail.totalDeductions)
    }
    StaffCard {
        StaffValue("Net pay", detail.netPay)
        StaffValue("Total pay", detail.totalPay)
        if (detail.footnote.isNotBlank()) Text(detail.footnote, color = Muted)
    }
}
