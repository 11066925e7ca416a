package com.elmebex.mobile

/**
 * Private, so only code in this file can use it. Equality compares both fields.
 */
private data class StaffEditTarget(
    val teacherId: String,
    val displayName: String,
)
