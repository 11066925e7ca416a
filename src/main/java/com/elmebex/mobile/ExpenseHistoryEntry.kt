/*
 * One expense record with amount and date kept as text, receipt file strings, and flags telling
 * whether it may be approved or cancelled.
 */
package com.elmebex.mobile

data class ExpenseHistoryEntry(
    val id: String,
    val expenseDate: String,
    val vendorName: String,
    val invoiceNumber: String,
    val amount: String,
    val requiresReimbursement: Boolean,
    val status: String,
    val receiptFiles: List<String>,
    val canApprove: Boolean,
    val canCancel: Boolean
)
