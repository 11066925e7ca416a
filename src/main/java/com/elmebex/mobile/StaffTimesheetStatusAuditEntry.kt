/*
 * Records one status change with author, time, old and new status codes, and note.
 */
package com.elmebex.mobile

data class StaffTimesheetStatusAuditEntry(
    val id: String,
    val author: String,
    val timestamp: String,
    val access: String,
    val oldStatus: Int,
    val newStatus: Int,
    val note: String
)
