package com.elmebex.mobile

/**
 * Internal, so the directory and the app root can pass it. Equality compares both fields.
 */
internal data class StaffEditTarget(
    val teacherId: String,
    val displayName: String,
)
