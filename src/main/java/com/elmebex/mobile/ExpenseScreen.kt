package com.elmebex.mobile

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the month's vendors and expenses; a server message replaces the one shown, and the
 * vendor choice falls back to the first when the list no longer holds it.
 */
internal fun loadExpenses(
    scope: CoroutineScope,
    appContext: Application,
    profile: AuthProfile,
    targetTeacherId: String,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    monthOffset: MutableState<Int>,
    snapshot: MutableState<ExpenseSnapshot>,
    selectedVendorIndex: MutableState<Int>,
    message: MutableState<String>,
    isSuccess: MutableState<Boolean>,
) {
    scope.launch {
        isLoading.value = true
        val failed: (String) -> Unit = {
            message.value = it
            isSuccess.value = false
        }
        staffRequest(sessionViewModel, "Unable to load expenses right now.", failed) {
            ElmebexApi.fetchExpenses(
                context = appContext,
                profile = profile,
                monthOffset = monthOffset.value,
                teacherId = targetTeacherId
            )
        }?.let { loaded ->
            snapshot.value = loaded
            if (selectedVendorIndex.value !in loaded.vendors.indices) selectedVendorIndex.value = 0
            if (loaded.message.isNotBlank()) failed(loaded.message)
        }
        isLoading.value = false
    }
}

/**
 * The EXPENSE screen: one month of expenses of oneself (null target) or of the target teacher,
 * the entry form when the server lets this user add expenses, and approve/cancel where allowed.
 */
@Composable
internal fun ExpenseScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, target: StaffExpenseTarget?) {
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    val targetTeacherId = target?.teacherId.orEmpty()
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val monthOffset = remember { mutableStateOf(0) }
    val snapshot = remember {
        mutableStateOf(
            ExpenseSnapshot(
                teacherId = "",
                teacherName = target?.displayName.orEmpty(),
                monthLabel = "",
                canManageExpense = false,
                vendors = emptyList(),
                history = emptyList(),
                message = ""
            )
        )
    }
    val selectedVendorIndex = remember { mutableStateOf(0) }
    val invoiceNumber = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val dueDate = remember { mutableStateOf("") }
    val expenseDate = remember { mutableStateOf("") }
    val useSecondExpenseDate = remember { mutableStateOf(false) }
    val secondExpenseDate = remember { mutableStateOf("") }
    val requiresReimbursement = remember { mutableStateOf(false) }
    val selectedReceipt = remember { mutableStateOf<LocalChatMedia?>(null) }
    val message = remember { mutableStateOf("") }
    val isSuccess = remember { mutableStateOf(false) }
    var vendorMenuOpen by remember { mutableStateOf(false) }
    val reload = {
        loadExpenses(
            scope = scope,
            appContext = appContext,
            profile = profile,
            targetTeacherId = targetTeacherId,
            sessionViewModel = sessionViewModel,
            isLoading = isLoading,
            monthOffset = monthOffset,
            snapshot = snapshot,
            selectedVendorIndex = selectedVendorIndex,
            message = message,
            isSuccess = isSuccess,
        )
    }
    // Approves (true) or cancels one expense of the shown teacher and month, then reloads it.
    val updateExpense: (ExpenseHistoryEntry, Boolean) -> Unit = { entry, approve ->
        scope.launch {
            isSaving.value = true
            val failure = if (approve) "Unable to approve this expense right now." else "Unable to cancel this expense right now."
            staffRequest(sessionViewModel, failure, { message.value = it; isSuccess.value = false }) {
                val teacherId = snapshot.value.teacherId
                if (approve) {
                    ElmebexApi.approveExpense(appContext, profile, monthOffset.value, teacherId, entry.id)
                } else {
                    ElmebexApi.cancelExpense(appContext, profile, monthOffset.value, teacherId, entry.id)
                }
            }?.let {
                message.value = it
                isSuccess.value = true
                reload()
            }
            isSaving.value = false
        }
    }
    val receiptPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { copyExpenseReceipt(appContext, uri, selectedReceipt) }
    }
    LaunchedEffect(targetTeacherId) { reload() }

    val current = snapshot.value
    val busy = isLoading.value || isSaving.value
    StaffScreenColumn {
        if (current.teacherName.isNotBlank()) Text(current.teacherName, style = MaterialTheme.typography.titleMedium, color = Ink)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { monthOffset.value -= 1; message.value = ""; reload() },
                enabled = !busy,
                modifier = Modifier.testTag("expensePrevious")
            ) { Text("Previous") }
            Text(current.monthLabel, color = Ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("expenseMonth"))
            OutlinedButton(
                onClick = { monthOffset.value += 1; message.value = ""; reload() },
                enabled = !busy,
                modifier = Modifier.testTag("expenseNext")
            ) { Text("Next") }
        }
        if (message.value.isNotBlank()) {
            Text(
                message.value,
                color = if (isSuccess.value) Primary else MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("staffMessage")
            )
        }

        if (current.canManageExpense) {
            StaffCard {
                Text("New expense", style = MaterialTheme.typography.titleSmall, color = Primary)
                val vendor = current.vendors.getOrNull(selectedVendorIndex.value)
                Box {
                    OutlinedButton(onClick = { vendorMenuOpen = true }, modifier = Modifier.testTag("expenseVendor")) {
                        Text(vendor?.name ?: "No vendors")
                    }
                    DropdownMenu(expanded = vendorMenuOpen, onDismissRequest = { vendorMenuOpen = false }) {
                        current.vendors.forEachIndexed { index, option ->
                            DropdownMenuItem(
                                text = { Text(option.name) },
                                onClick = { selectedVendorIndex.value = index; vendorMenuOpen = false },
                                modifier = Modifier.testTag("vendor:${option.id}")
                            )
                        }
                    }
                }
                StaffField("Invoice number", invoiceNumber.value, "expenseInvoice") { invoiceNumber.value = it }
                StaffField("Amount", amount.value, "expenseAmount", number = true) { amount.value = it }
                StaffField("Reason", reason.value, "expenseReason") { reason.value = it }
                StaffField("Expense date (YYYY-MM-DD)", expenseDate.value, "expenseDate") { expenseDate.value = it }
                StaffCheck("Second expense date", useSecondExpenseDate.value, "expenseUseDate2") { useSecondExpenseDate.value = it }
                if (useSecondExpenseDate.value) {
                    StaffField("Second expense date (YYYY-MM-DD)", secondExpenseDate.value, "expenseDate2") { secondExpenseDate.value = it }
                }
                StaffField("Due date (YYYY-MM-DD)", dueDate.value, "expenseDueDate") { dueDate.value = it }
                StaffCheck("Requires reimbursement", requiresReimbursement.value, "expenseReimbursement") {
                    requiresReimbursement.value = it
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { receiptPicker.launch("image/*") }, modifier = Modifier.testTag("expenseReceipt")) {
                        Text("Receipt")
                    }
                    Text(selectedReceipt.value?.fileName ?: "No receipt", color = Muted)
                }
                Button(
                    onClick = {
                        if (vendor != null) scope.launch {
                            saveExpenseAndReport(
                                appContext = appContext,
                                profile = profile,
                                vendor = vendor,
                                amountValue = amount.value.trim(),
                                sessionViewModel = sessionViewModel,
                                isSaving = isSaving,
                                monthOffset = monthOffset,
                                invoiceNumber = invoiceNumber,
                                reason = reason,
                                dueDate = dueDate,
                                expenseDate = expenseDate,
                                useSecondExpenseDate = useSecondExpenseDate,
                                secondExpenseDate = secondExpenseDate,
                                requiresReimbursement = requiresReimbursement,
                                selectedReceipt = selectedReceipt,
                                message = message,
                                isSuccess = isSuccess,
                                amount = amount,
                                scope = scope,
                                targetTeacherId = targetTeacherId,
                                isLoading = isLoading,
                                snapshot = snapshot,
                                selectedVendorIndex = selectedVendorIndex,
                            )
                        }
                    },
                    enabled = vendor != null && !busy,
                    modifier = Modifier.testTag("expenseSave")
                ) { Text("Save") }
            }
        }

        if (!isLoading.value && current.history.isEmpty()) Text("No expenses this month.", color = Muted)
        current.history.forEach { entry ->
            StaffCard(modifier = Modifier.testTag("expense:${entry.id}")) {
                Text(entry.vendorName, color = Ink, fontWeight = FontWeight.SemiBold)
                StaffValue("Date", entry.expenseDate)
                StaffValue("Invoice", entry.invoiceNumber)
                StaffValue("Amount", entry.amount)
                StaffValue("Status", entry.status)
                if (entry.requiresReimbursement) Text("Reimbursement requested", color = Muted)
                entry.receiptFiles.forEach { fileName ->
                    TextButton(
                        onClick = {
                            scope.launch {
                                val url = ElmebexApi.makeExpenseReceiptUrl(profile, current.teacherId, entry.id, fileName)
                                staffRequest(sessionViewModel, "Unable to open this receipt right now.", {
                                    message.value = it
                                    isSuccess.value = false
                                }) { openStaffFile(appContext, url, fileName) }
                            }
                        },
                        modifier = Modifier.testTag("receipt:$fileName")
                    ) { Text(fileName) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (entry.canApprove) {
                        Button(
                            onClick = { updateExpense(entry, true) },
                            enabled = !busy,
                            modifier = Modifier.testTag("expenseApprove:${entry.id}")
                        ) { Text("Approve") }
                    }
                    if (entry.canCancel) {
                        OutlinedButton(
                            onClick = { updateExpense(entry, false) },
                            enabled = !busy,
                            modifier = Modifier.testTag("expenseCancel:${entry.id}")
                        ) { Text("Cancel expense") }
                    }
                }
            }
        }
    }
}
