/*
 * One student's attendance row; date, entry and exit times, status and group are all plain
 * strings.
 */
package com.elmebex.mobile

data class GuardianAttendanceEntry(
    val student: String,
    val date: String,
    val entryTime: String,
    val exitTime: String,
    val status: String,
    val group: String
)
