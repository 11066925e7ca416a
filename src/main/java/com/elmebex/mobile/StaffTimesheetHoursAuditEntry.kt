/*
 * Records one timesheet hours change: who made it, when, and for which contract and date.
 */
package com.elmebex.mobile

data class StaffTimesheetHoursAuditEntry(
    val id: String,
    val author: String,
    val timestamp: String,
    val access: String,
    val roleName: String,
    val contractId: String,
    val timeDate: String,
    val oldHours: String,
    val newHours: String,
    val oldStatus: Int,
    val newStatus: Int,
)
