/*
 * Holds one student's row in the staff attendance list: schedule, curriculum and group text, four
 * recorded step values as Strings, and four Boolean flags, each named after one of those steps.
 */
package com.elmebex.mobile

internal data class StaffAttendanceStudentEntry(
    val id: String,
    val studentId: String,
    val studentName: String,
    val dayType: String,
    val startTime: String,
    val endTime: String,
    val curriculumType: String,
    val curriculumName: String,
    val groupId: String,
    val attendanceIn: String,
    val homeworkIn: String,
    val homeworkOut: String,
    val attendanceOut: String,
    val canCheckIn: Boolean,
    val canHomeworkIn: Boolean,
    val canHomeworkOut: Boolean,
    val canCheckOut: Boolean,
)
