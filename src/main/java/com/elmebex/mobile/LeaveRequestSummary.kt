/*
 * Holds one leave request as plain values: dates, status and submission time are kept as strings,
 * alongside two yes/no flags.
 */
package com.elmebex.mobile

data class LeaveRequestSummary(
    val id: String,
    val employeeName: String,
    val employeeAccess: String,
    val leaveTypeName: String,
    val fromDateTime: String,
    val toDateTime: String,
    val isEmergency: Boolean,
    val status: String,
    val submittedOn: String,
    val doctorsNoteUploaded: Boolean
)
