/*
 * Describes one timesheet row for a contract and role; values holds a list of strings, and pay
 * rate and total are strings too.
 */
package com.elmebex.mobile

data class StaffTimesheetRow(
    val id: String,
    val contractId: String,
    val roleName: String,
    val unit: String,
    val payRate: String,
    val rateType: String,
    val suggestedHours: String,
    val values: List<String>,
    val total: String,
)
