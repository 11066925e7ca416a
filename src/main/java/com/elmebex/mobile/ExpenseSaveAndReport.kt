/*
 * Saves an expense through the API, then attaches any selected receipt to the new expense id. On
 * success it clears the entry fields and reloads the list. `isSaving` brackets the whole attempt,
 * and every outcome is reported through the shared `message` and `isSuccess` states.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveExpenseAndReport(
    appContext: Application,
    profile: AuthProfile,
    vendor: ExpenseVendor,
    amountValue: String,
    sessionViewModel: SessionViewModel,
    isSaving: MutableState<Boolean>,
    monthOffset: MutableState<Int>,
    invoiceNumber: MutableState<String>,
    reason: MutableState<String>,
    dueDate: MutableState<String>,
    expenseDate: MutableState<String>,
    useSecondExpenseDate: MutableState<Boolean>,
    secondExpenseDate: MutableState<String>,
    requiresReimbursement: MutableState<Boolean>,
    selectedReceipt: MutableState<LocalChatMedia?>,
    message: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    amount: MutableState<String>,
    scope: CoroutineScope,
    targetTeacherId: String,
    isLoading: MutableState<Boolean>,
    snapshot: MutableState<ExpenseSnapshot>,
    selectedVendorIndex: MutableState<Int>,
) {
    // Set before any network call and cleared at the end, whichever path the save takes.
    isSaving.value = true
    try {
        val saveResult =
            ElmebexApi.saveExpense(
                appContext = appContext,
                profile = profile,
                monthOffset = monthOffset.value,
                vendorId = vendor.id,
                invoiceNumber = invoiceNumber.value.trim(),
                amount = amountValue,
                reason = reason.value.trim(),
                dueDate = dueDate.value.trim(),
                expenseDate = expenseDate.value.trim(),
                secondExpenseDate = if (useSecondExpenseDate.value) secondExpenseDate.value.trim() else "",
                requiresReimbursement = requiresReimbursement.value,
            )
        // The save returns a message and an expense id; a blank server message falls back to the
        // default text.
        var resultMessage = saveResult.first.ifBlank { "Expense saved." }
        val expenseId = saveResult.second
        val receipt = selectedReceipt.value
        // A receipt needs the saved expense id; a blank id means only the expense is saved and the
        // receipt stays selected. A failed upload is told after the save, which stands.
        if (receipt != null && expenseId.isNotBlank()) {
            val uploadMessage =
                try {
                    ElmebexApi.uploadExpenseReceipt(
                        appContext = appContext,
                        profile = profile,
                        expenseId = expenseId,
                        file = receipt.file,
                    )
                } catch (error: ElmebexApiError.MobileSessionInvalidated) {
                    // This is rethrown so the outer handler logs the user out instead of treating
                    // it as an upload failure. The more general catch below would otherwise
                    // swallow it, so the order of the catches matters.
                    throw error
                } catch (error: Exception) {
                    "Unable to upload the receipt right now."
                }
            if (uploadMessage.isNotBlank()) {
                // For example, "Expense saved." and the upload error are joined by one space; if
                // the upload gives a blank message, the text stays unchanged.
                resultMessage = "$resultMessage $uploadMessage".trim()
            }
        }
        message.value = resultMessage
        isSuccess.value = true
        // Only the invoice number, amount, reason and receipt are cleared. The dates, vendor and
        // reimbursement flag stay for the next entry.
        invoiceNumber.value = ""
        amount.value = ""
        reason.value = ""
        selectedReceipt.value = null
        // Reloads the month still held in `monthOffset`. It gets the same message states, so it
        // may replace the text set above.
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
    } catch (error: ElmebexApiError.MobileSessionInvalidated) {
        // An invalid session sets no message and leaves the form as it was.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (error: Exception) {
        message.value = "Unable to save this expense right now."
        isSuccess.value = false
    }
    // Both catch branches fall through to here, so the saving flag is also cleared after failures.
    isSaving.value = false
}
