package com.elmebex.mobile

/**
 * One day column of a timesheet week; label falls back to the date when the server sends none.
 */
data class StaffTimesheetDay(
    val date: String,
    val label: String
)
