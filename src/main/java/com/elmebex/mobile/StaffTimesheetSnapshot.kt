/*
 * Holds one teacher's timesheet week as a single read-only value: days and rows, entered and
 * logged totals kept as text, notes, two audit trails, and the permission flags.
 */
package com.elmebex.mobile

/**
 * Data class, so equals and copy cover every field, including all seven lists.
 */
data class StaffTimesheetSnapshot(
    val teacherName: String,
    val weekNumber: String,
    val weekLabel: String,
    val weekStartDate: String,
    val status: Int,
    val statusText: String,
    val isEditable: Boolean,
    val canApprove: Boolean,
    val canReject: Boolean,
    val canReset: Boolean,
    val days: List<StaffTimesheetDay>,
    val rows: List<StaffTimesheetRow>,
    val enteredTotals: List<String>,
    val loggedTotals: List<String>,
    val notes: List<StaffTimesheetNote>,
    val statusAudit: List<StaffTimesheetStatusAuditEntry>,
    val hoursAudit: List<StaffTimesheetHoursAuditEntry>,
    val message: String
)
