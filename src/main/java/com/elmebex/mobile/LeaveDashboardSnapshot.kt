/*
 * Groups the leave types, your own and pending requests, an approval flag and a message.
 */
package com.elmebex.mobile

data class LeaveDashboardSnapshot(
    val canApprove: Boolean,
    val leaveTypes: List<LeaveTypeOption>,
    val myRequests: List<LeaveRequestSummary>,
    val pendingRequests: List<LeaveRequestSummary>,
    val message: String
)
