/*
 * Groups a teacher's expense view for one month label: vendors, history entries, a manage flag and
 * a message.
 */
package com.elmebex.mobile

data class ExpenseSnapshot(
    val teacherId: String,
    val teacherName: String,
    val monthLabel: String,
    val canManageExpense: Boolean,
    val vendors: List<ExpenseVendor>,
    val history: List<ExpenseHistoryEntry>,
    val message: String
)
