package com.elmebex.mobile

/**
 * One attendance screen's worth of data; selectedGroup and selectedAlpha are the keys the server
 * applied, which the next fetch sends back.
 */
internal data class StaffAttendanceSnapshot(
    val studentsOnSite: Int,
    val staffOnSite: Int,
    val currentTime: String,
    val requiresSignIn: Boolean,
    val isSignedIn: Boolean,
    val selectedGroup: String,
    val selectedAlpha: String,
    val alphaList: List<String>,
    val groups: List<StaffAttendanceGroupSummary>,
    val students: List<StaffAttendanceStudentEntry>,
    val message: String
)
