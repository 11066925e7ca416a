package com.elmebex.mobile

/**
 * One logged action on a leave request, with its note, author and time, all as strings.
 */
data class LeaveLogEntry(
    val id: String,
    val action: String,
    val note: String,
    val createdAt: String,
    val authorName: String
)
