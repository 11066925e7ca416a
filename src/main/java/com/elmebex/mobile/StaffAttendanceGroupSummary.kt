package com.elmebex.mobile

/**
 * rawName is the key fetchAttendance sends back as the group; displayName is what is shown.
 */
data class StaffAttendanceGroupSummary(
    val rawName: String,
    val displayName: String,
    val total: Int
)
