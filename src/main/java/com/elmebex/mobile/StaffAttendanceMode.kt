package com.elmebex.mobile

/**
 * CAMPUS uses the GetAttendance/SetAttendance requests, CLASSROOM their GetClassAttendance and
 * SetClassAttendance twins.
 */
enum class StaffAttendanceMode {
    CAMPUS,
    CLASSROOM
}
