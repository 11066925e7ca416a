/*
 * Compose screens for a guardian account: attendance history, daily logs, pick-up requests,
 * payments, pending fees, program registration, documents and surveys. Each screen keeps its state
 * in remembered MutableState holders. It loads data either in a LaunchedEffect or in a coroutine
 * started from a click, and hands those holders to suspend helpers that call ElmebexApi.
 * loadGuardianData and loadPendingFees share one failure rule: MobileSessionInvalidated goes to
 * SessionViewModel.handleMobileSessionInvalidated, and any other exception becomes a message.
 * Selections are kept as list positions, so GuardianChoices and GuardianToggles read and write
 * indices into the label lists they are given.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// What a pick-up request asks for; the position is the option the server receives.
private val childRequestOptions = listOf("I am at the door now", "I will arrive in 15 minutes")

// Survey answers are a rating; 0 stands for a question not answered yet.
private val surveyRatings = 1..5

/**
 * Loads pending fees of one student into [rows]. A refresh uses [isRefreshing] so the list stays
 * on screen; the first load uses [isLoading]. Without a student or profile there is nothing to ask.
 */
internal suspend fun loadPendingFees(
    student: GuardianStudent?,
    appContext: Application,
    profile: AuthProfile?,
    sessionViewModel: SessionViewModel,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    rows: MutableState<List<GuardianPendingFeeRow>>,
    isRefresh: Boolean = false
) {
    // Returns before any flag or message is touched, so no busy indicator appears and rows keep
    // what they held.
    if (student == null || profile == null) return
    // With isRefresh true, isRefreshing is set, and PendingFeesScreen keeps the list visible while
    // its button reads "Refreshing...". Otherwise isLoading is set, which shows "Loading pending
    // fees..." above the list.
    val busy = if (isRefresh) isRefreshing else isLoading
    busy.value = true
    // Cleared before the call so an old error does not sit beside fresh rows. PendingFeesScreen
    // shows "No pending fees." only while this is null.
    errorMessage.value = null
    try {
        // Rows are replaced only on success; after either failure the previous rows stay.
        rows.value = ElmebexApi.fetchPendingFees(appContext, profile, student)
    } catch (_: ElmebexApiError.MobileSessionInvalidated) {
        // The session case is caught first, so it never gets the generic message and errorMessage
        // stays null.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (_: Exception) {
        // Every other exception ends up here with a fixed text; the exception itself is dropped.
        errorMessage.value = "Unable to load pending fees right now."
    }
    // Reached after success and after both handled failures, so the busy flag is reset in each of
    // those cases.
    busy.value = false
}

/**
 * Runs one guardian read: a dead session goes to the session view model, any other failure puts
 * [failure] into [message]; both give null.
 */
private suspend fun <T> loadGuardianData(
    sessionViewModel: SessionViewModel,
    message: MutableState<String>,
    failure: String,
    fetch: suspend () -> T
): T? {
    // Reset to an empty string first, so a failure text from an earlier read disappears while this
    // one runs. GuardianMessage hides blank text.
    message.value = ""
    return try {
        fetch()
    } catch (_: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
        // A dead session leaves the message blank and gives null. GuardianLogsScreen, for example,
        // then keeps showing its loading text.
        null
    } catch (_: Exception) {
        // Callers tell failure from success only by the null result; the text here is what the
        // user sees.
        message.value = failure
        null
    }
}

/**
 * Lists each linked student with an attendance-history row. Tapping a row loads that student's
 * history into one shared section below the list, so only one student's history is shown at a
 * time.
 */
@Composable
fun StudentsScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    // Recomputed only when a different profile object is passed in.
    val students = remember(profile) { profile.students }
    // historyStudent picks the student shown below. A null history means the load is still running
    // or has failed.
    val historyStudent = remember { mutableStateOf<GuardianStudent?>(null) }
    val history = remember { mutableStateOf<List<GuardianAttendanceEntry>?>(null) }
    val message = remember { mutableStateOf("") }

    GuardianColumn {
        // With no students nothing is tappable, so the history section below never appears.
        if (students.isEmpty()) Text("No students are linked to this account.", color = Muted)
        students.forEach { student ->
            val actions = listOf(
                GuardianStudentActionItem(
                    title = "Attendance history",
                    subtitle = "Arrivals and departures",
                    icon = Icons.Filled.DateRange
                )
            )
            GuardianCard {
                Text(student.name, style = MaterialTheme.typography.titleMedium, color = Ink)
                // Blank parts are dropped before joining. Group "A" with a blank curriculum shows
                // "A" with no separator; if both are blank the text is empty.
                Text(listOf(student.group, student.curriculum).filter { it.isNotBlank() }.joinToString(" · "), color = Muted)
                actions.forEach { action ->
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("history:${student.authIndex}").clickable {
                            // Set before the launch so the header switches to the tapped student
                            // at once.
                            historyStudent.value = student
                            // Cleared so the previous student's entries are not shown under the
                            // new name while loading.
                            history.value = null
                            // Each tap starts its own coroutine and earlier ones are not
                            // cancelled, so whichever load finishes last writes history.
                            scope.launch {
                                // All taps share one message holder; loadGuardianData blanks it at
                                // the start of each load.
                                history.value = loadGuardianData(sessionViewModel, message, "Unable to load attendance history right now.") {
                                    ElmebexApi.fetchAttendanceHistory(appContext, profile, student)
                                }
                            }
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(action.icon, contentDescription = null, tint = Primary)
                        Column {
                            Text(action.title, color = Ink)
                            Text(action.subtitle, color = Muted)
                        }
                    }
                }
            }
        }
        val shown = historyStudent.value
        if (shown != null) {
            Text("Attendance of ${shown.name}", style = MaterialTheme.typography.titleMedium, color = Primary)
            // Shown only inside the history section, since only history loads write this message.
            GuardianMessage(message.value)
            // A null history draws nothing under the header, while an empty list gets its own
            // text.
            history.value?.let { entries ->
                if (entries.isEmpty()) Text("No attendance recorded yet.", color = Muted)
                entries.forEach { entry ->
                    GuardianCard {
                        Text("${entry.date}  ${entry.status}", color = Ink)
                        // Blank times print as "-". An entry with entryTime "08:05" and a blank
                        // exitTime shows "In 08:05  Out -".
                        Text("In ${entry.entryTime.ifBlank { "-" }}  Out ${entry.exitTime.ifBlank { "-" }}", color = Muted)
                        if (entry.group.isNotBlank()) Text(entry.group, color = Muted)
                    }
                }
            }
        }
    }
}

/**
 * Loads daily logs and shows each one as a card listing only the fields that have content.
 */
@Composable
fun GuardianLogsScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val logs = remember { mutableStateOf<List<GuardianLogEntry>?>(null) }
    val message = remember { mutableStateOf("") }
    // Keyed on profile.session, so the load runs again only when the session value changes.
    LaunchedEffect(profile.session) {
        logs.value = loadGuardianData(sessionViewModel, message, "Unable to load daily logs right now.") {
            ElmebexApi.fetchDailyLogs(appContext, profile)
        }
    }

    GuardianColumn {
        GuardianMessage(message.value)
        val entries = logs.value
        // Shown while logs are null with no error, which also covers a dead session, since that
        // leaves both null and blank.
        if (entries == null && message.value.isBlank()) Text("Loading daily logs...", color = Muted)
        // The == true test keeps a null list from showing the empty text.
        if (entries?.isEmpty() == true) Text("No daily logs yet.", color = Muted)
        entries?.forEach { log ->
            GuardianCard {
                Text("${log.student} · ${log.date}", style = MaterialTheme.typography.titleMedium, color = Ink)
                Text(log.type, color = Primary)
                // Pairs each label with its field, then drops blank values. A log with only nap
                // and comments filled shows two lines.
                listOf(
                    "Snack" to log.snack,
                    "Food" to log.food,
                    "Activities" to log.activities,
                    "Nap" to log.nap,
                    "Wet diapers" to log.wetDiaper,
                    "Poo diapers" to log.pooDiaper,
                    "Potty training" to log.pottyTraining,
                    "Health check" to log.healthCheck,
                    "Accidents" to log.accidents,
                    "Incidents" to log.incidents,
                    "Comments" to log.comments
                ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                    Text("$label: $value", color = Ink)
                }
            }
        }
    }
}

/**
 * Lets the guardian pick a student and a pick-up option, then sends the request through
 * sendChildRequest.
 */
@Composable
fun RequestChildScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val students = remember(profile) { profile.students }
    // Both indices start at 0, so the first student and the first option are preselected.
    val selectedStudentIndex = remember { mutableStateOf(0) }
    val selectedOption = remember { mutableStateOf(0) }
    val isSubmitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    GuardianColumn {
        if (students.isEmpty()) {
            Text("No students are linked to this account.", color = Muted)
            // Ends the column's content lambda early, so no choices or button are drawn.
            return@GuardianColumn
        }
        GuardianChoices("Student", students.map { it.name }, selectedStudentIndex, "student")
        // Only the position of the chosen option is kept; the holder goes to sendChildRequest.
        GuardianChoices("Request", childRequestOptions, selectedOption, "option")
        Button(
            onClick = {
                scope.launch {
                    // The student is looked up from the index at the moment the button is pressed.
                    sendChildRequest(
                        appContext = appContext,
                        profile = profile,
                        student = students[selectedStudentIndex.value],
                        sessionViewModel = sessionViewModel,
                        isSubmitting = isSubmitting,
                        selectedOption = selectedOption,
                        message = message
                    )
                }
            },
            enabled = !isSubmitting.value,
            modifier = Modifier.testTag("sendChildRequest")
        ) { Text("Send request") }
        GuardianMessage(message.value)
    }
}

/**
 * Collects a student, a curriculum and an amount, then hands them to queuePaymentFromScreen.
 */
@Composable
fun PaymentsScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val students = remember(profile) { profile.students }
    val selectedStudentIndex = remember { mutableStateOf(0) }
    val selectedCurriculumIndex = remember { mutableStateOf(0) }
    val amount = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    GuardianColumn {
        if (students.isEmpty()) {
            Text("No students are linked to this account.", color = Muted)
            return@GuardianColumn
        }
        GuardianChoices("Student", students.map { it.name }, selectedStudentIndex, "student")
        // The curriculum is kept as a position in profile.availableCurriculums. If that list is
        // empty, nothing is drawn and the index stays 0.
        GuardianChoices("Curriculum", profile.availableCurriculums, selectedCurriculumIndex, "curriculum")
        // The decimal keyboard is only a hint, so any text can still be typed. The amount stays a
        // raw string here.
        OutlinedTextField(
            value = amount.value,
            onValueChange = { amount.value = it },
            label = { Text("Amount") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().testTag("paymentAmount")
        )
        Button(
            onClick = {
                scope.launch {
                    // State holders are passed rather than their values, so the helper reads the
                    // selection current at run time.
                    queuePaymentFromScreen(
                        appContext = appContext,
                        profile = profile,
                        students = students,
                        sessionViewModel = sessionViewModel,
                        isSubmitting = isSubmitting,
                        selectedStudentIndex = selectedStudentIndex,
                        selectedCurriculumIndex = selectedCurriculumIndex,
                        amount = amount,
                        message = message
                    )
                }
            },
            enabled = !isSubmitting.value,
            modifier = Modifier.testTag("queuePayment")
        ) { Text("Queue payment") }
        GuardianMessage(message.value)
    }
}

/**
 * Shows the pending fees of the chosen student, with a first load on selection and a manual
 * refresh.
 */
@Composable
fun PendingFeesScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val students = remember(profile) { profile.students }
    val selectedStudentIndex = remember { mutableStateOf(0) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateOf<List<GuardianPendingFeeRow>>(emptyList()) }
    // getOrNull gives null for an empty list or an index out of range; loadPendingFees then
    // returns at once.
    val student = students.getOrNull(selectedStudentIndex.value)
    // Keyed on the selected student, so picking another one cancels the running load and starts a
    // new one.
    LaunchedEffect(student) {
        // isRefresh is left at its default false, so this load drives isLoading.
        loadPendingFees(
            student = student,
            appContext = appContext,
            profile = profile,
            sessionViewModel = sessionViewModel,
            isRefreshing = isRefreshing,
            isLoading = isLoading,
            errorMessage = errorMessage,
            rows = rows
        )
    }

    GuardianColumn {
        if (students.isEmpty()) {
            Text("No students are linked to this account.", color = Muted)
            return@GuardianColumn
        }
        GuardianChoices("Student", students.map { it.name }, selectedStudentIndex, "student")
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The refresh uses the same holders as the first load, so both update the same
                    // rows and messages.
                    reloadPendingFees(
                        student = student,
                        appContext = appContext,
                        profile = profile,
                        sessionViewModel = sessionViewModel,
                        isRefreshing = isRefreshing,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        rows = rows
                    )
                }
            },
            enabled = !isRefreshing.value && !isLoading.value,
            modifier = Modifier.testTag("refreshPendingFees")
        ) { Text(if (isRefreshing.value) "Refreshing..." else "Refresh") }
        GuardianMessage(errorMessage.value)
        // At most one status line shows. The loading text wins, and "No pending fees." needs empty
        // rows and a null error.
        when {
            isLoading.value -> Text("Loading pending fees...", color = Muted)
            rows.value.isEmpty() && errorMessage.value == null -> Text("No pending fees.", color = Muted)
        }
        // Rows are drawn even while loading, so the previous student's rows stay listed until the
        // new load replaces them.
        rows.value.forEach { row ->
            GuardianCard {
                Text(row.program, style = MaterialTheme.typography.titleMedium, color = Ink)
                if (row.fee.isNotBlank()) Text(row.fee, color = Muted)
                Text("Due ${row.totalDue} · Paid ${row.totalPaid}", color = Ink)
                Text("Balance ${row.balanceDue}", color = Primary)
            }
        }
    }
}

/**
 * Chains three steps: a curriculum loads its programs, a program loads its details, and the
 * details size the class and fee toggles that sendRegistration receives.
 */
@Composable
fun RegistrationScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val students = remember(profile) { profile.students }
    val selectedStudentIndex = remember { mutableStateOf(0) }
    val selectedCurriculumIndex = remember { mutableStateOf(0) }
    // -1 means no program is chosen; no radio is selected and the details effect does nothing.
    val selectedProgramIndex = remember { mutableStateOf(-1) }
    val programs = remember { mutableStateOf<List<String>>(emptyList()) }
    val details = remember { mutableStateOf<GuardianProgramDetails?>(null) }
    val selectedClasses = remember { mutableStateOf<List<Boolean>>(emptyList()) }
    val selectedFees = remember { mutableStateOf<List<Boolean>>(emptyList()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val loadMessage = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on the curriculum position. The program and details are cleared first so nothing from
    // the previous curriculum stays on screen.
    LaunchedEffect(selectedCurriculumIndex.value) {
        selectedProgramIndex.value = -1
        details.value = null
        // orEmpty turns a failed load into an empty list, which hides the Program choices
        // altogether.
        programs.value = loadGuardianData(sessionViewModel, loadMessage, "Unable to load programs right now.") {
            ElmebexApi.fetchProgramOptions(appContext, profile, selectedCurriculumIndex.value)
        }.orEmpty()
    }
    // Keyed on the program position. Resetting it to -1 from the effect above restarts this
    // effect, which then stops at the check below.
    LaunchedEffect(selectedProgramIndex.value) {
        val program = selectedProgramIndex.value
        if (program < 0) return@LaunchedEffect
        val loaded = loadGuardianData(sessionViewModel, loadMessage, "Unable to load the program right now.") {
            // Reads the current curriculum position, so the details match the curriculum whose
            // programs were listed.
            ElmebexApi.fetchProgramDetails(appContext, profile, selectedCurriculumIndex.value, program)
        }
        details.value = loaded
        // One false flag per option and per fee. A failed load gives null details and empty flag
        // lists, which hides that section.
        selectedClasses.value = List(loaded?.options?.size ?: 0) { false }
        selectedFees.value = List(loaded?.fees?.size ?: 0) { false }
    }

    GuardianColumn {
        if (students.isEmpty()) {
            Text("No students are linked to this account.", color = Muted)
            return@GuardianColumn
        }
        GuardianChoices("Student", students.map { it.name }, selectedStudentIndex, "student")
        GuardianChoices("Curriculum", profile.availableCurriculums, selectedCurriculumIndex, "curriculum")
        GuardianChoices("Program", programs.value, selectedProgramIndex, "program")
        GuardianMessage(loadMessage.value)
        // Classes, fees and the Register button appear only once details have loaded.
        details.value?.let { loaded ->
            GuardianToggles("Classes", loaded.options, selectedClasses, "class")
            GuardianToggles("Fees", loaded.fees, selectedFees, "fee")
            Button(
                onClick = {
                    scope.launch {
                        // All selections are passed as holders; the flag lists line up by position
                        // with loaded.options and loaded.fees.
                        sendRegistration(
                            appContext = appContext,
                            profile = profile,
                            students = students,
                            sessionViewModel = sessionViewModel,
                            isSubmitting = isSubmitting,
                            selectedStudentIndex = selectedStudentIndex,
                            selectedCurriculumIndex = selectedCurriculumIndex,
                            selectedProgramIndex = selectedProgramIndex,
                            selectedClasses = selectedClasses,
                            selectedFees = selectedFees,
                            message = message
                        )
                    }
                },
                enabled = !isSubmitting.value,
                modifier = Modifier.testTag("submitRegistration")
            ) { Text("Register") }
        }
        GuardianMessage(message.value)
    }
}

/**
 * Lists guardian documents and offers an Open button for each one whose download is permitted.
 */
@Composable
fun DocumentsScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val documents = remember { mutableStateOf<List<GuardianDocument>?>(null) }
    val isOpeningDocument = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Runs again only when profile.session changes.
    LaunchedEffect(profile.session) {
        documents.value = loadGuardianData(sessionViewModel, errorMessage, "Unable to load documents right now.") {
            ElmebexApi.fetchGuardianDocuments(appContext, profile)
        }
    }

    GuardianColumn {
        GuardianMessage(errorMessage.value)
        // A null list shows nothing here; unlike the logs screen, there is no loading text.
        if (documents.value?.isEmpty() == true) Text("No documents yet.", color = Muted)
        documents.value?.forEach { document ->
            GuardianCard {
                Text(document.title, style = MaterialTheme.typography.titleMedium, color = Ink)
                Text(document.fileName, color = Muted)
                // downloadPermitted alone decides between the button and the notice.
                if (document.downloadPermitted) {
                    OutlinedButton(
                        onClick = {
                            scope.launch { openDocument(appContext, profile, document, isOpeningDocument, errorMessage) }
                        },
                        enabled = !isOpeningDocument.value,
                        modifier = Modifier.testTag("openDocument:${document.id}")
                    ) { Text("Open") }
                } else {
                    Text("Not available for download", color = Muted)
                }
            }
        }
    }
}

/**
 * Loads survey questions, collects a rating from 1 to 5 per question, and sends the answers
 * through submitSurvey.
 */
@Composable
fun SurveysScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    val questions = remember { mutableStateOf<List<SurveyQuestion>?>(null) }
    val answers = remember { mutableStateOf<List<Int>>(emptyList()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val successMessage = remember { mutableStateOf("") }
    LaunchedEffect(profile.session) {
        val loaded = loadGuardianData(sessionViewModel, errorMessage, "Unable to load the survey right now.") {
            ElmebexApi.fetchSurveyQuestions(appContext, profile)
        }
        questions.value = loaded
        // One zero per question, meaning unanswered; three questions start as [0, 0, 0].
        answers.value = List(loaded?.size ?: 0) { 0 }
    }

    GuardianColumn {
        val loaded = questions.value
        if (loaded?.isEmpty() == true) Text("There is no survey right now.", color = Muted)
        loaded?.forEachIndexed { index, question ->
            GuardianCard {
                Text(question.text, color = Ink)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each chip tap copies the list and sets one position. The new list object
                    // makes Compose redraw, and the index is in range because answers were sized
                    // from the same questions.
                    surveyRatings.forEach { rating ->
                        FilterChip(
                            selected = answers.value.getOrNull(index) == rating,
                            onClick = {
                                answers.value = answers.value.toMutableList().also { it[index] = rating }
                            },
                            label = { Text("$rating") },
                            modifier = Modifier.testTag("answer:$index:$rating")
                        )
                    }
                }
            }
        }
        // The button appears only when at least one question loaded.
        if (!loaded.isNullOrEmpty()) {
            Button(
                onClick = {
                    scope.launch {
                        // Answers go as the holder, so any question left untouched is still 0.
                        submitSurvey(
                            appContext = appContext,
                            profile = profile,
                            sessionViewModel = sessionViewModel,
                            isSubmitting = isSubmitting,
                            errorMessage = errorMessage,
                            successMessage = successMessage,
                            answers = answers
                        )
                    }
                },
                enabled = !isSubmitting.value,
                modifier = Modifier.testTag("submitSurvey")
            ) { Text("Submit survey") }
        }
        // Two separate lines: loadGuardianData blanks only errorMessage, never successMessage.
        GuardianMessage(errorMessage.value)
        GuardianMessage(successMessage.value)
    }
}

/**
 * Every screen wraps its content here, giving one padded, vertically scrolling column with 12dp
 * spacing.
 */
@Composable
private fun GuardianColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * Card with the shared background and a 1dp border; its content gets 16dp padding and 4dp spacing.
 */
@Composable
private fun GuardianCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/**
 * Null and blank both draw nothing, so screens can keep either a String or a String? message.
 */
@Composable
private fun GuardianMessage(text: String?) {
    if (!text.isNullOrBlank()) Text(text, color = Primary, modifier = Modifier.testTag("guardianMessage"))
}

/** One choice among [labels]; rows are tagged "<tag>:<position>". */
@Composable
private fun GuardianChoices(title: String, labels: List<String>, selected: MutableState<Int>, tag: String) {
    // An empty list draws no title or rows and leaves the selected index untouched.
    if (labels.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleSmall, color = Ink)
    labels.forEachIndexed { index, label ->
        Row(
            modifier = Modifier.fillMaxWidth().testTag("$tag:$index")
                .selectable(selected = selected.value == index, onClick = { selected.value = index }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null so the radio does not take clicks apart from its row.
            RadioButton(selected = selected.value == index, onClick = null)
            Text(label, color = Ink)
        }
    }
}

/** Any number of [labels], kept as one flag per position; rows are tagged "<tag>:<position>". */
@Composable
private fun GuardianToggles(title: String, labels: List<String>, checked: MutableState<List<Boolean>>, tag: String) {
    // An empty list draws nothing, title included.
    if (labels.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleSmall, color = Ink)
    labels.forEachIndexed { index, label ->
        val isChecked = checked.value.getOrElse(index) { false }
        // A toggle copies the flags and writes only positions that exist. With three labels and
        // two flags, tapping the third row changes nothing.
        Row(
            modifier = Modifier.fillMaxWidth().testTag("$tag:$index").toggleable(value = isChecked, onValueChange = { value ->
                checked.value = checked.value.toMutableList().also { if (index < it.size) it[index] = value }
            }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null because the row's toggleable handles the change.
            Checkbox(checked = isChecked, onCheckedChange = null)
            Text(label, color = Ink)
        }
    }
}
