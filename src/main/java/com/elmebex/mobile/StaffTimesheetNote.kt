/*
 * Holds one timesheet note with its id, author, timestamp and text, all as strings.
 */
package com.elmebex.mobile

data class StaffTimesheetNote(
    val id: String,
    val author: String,
    val timestamp: String,
    val note: String,
)
