package com.elmebex.mobile

// id is what saveExpense sends as the vendor.
data class ExpenseVendor(
    val id: String,
    val name: String
)
