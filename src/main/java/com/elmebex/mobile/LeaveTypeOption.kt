package com.elmebex.mobile

// id is what createLeaveRequest sends as leave_type_id.
data class LeaveTypeOption(
    val id: String,
    val name: String
)
