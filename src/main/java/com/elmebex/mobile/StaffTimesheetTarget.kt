/*
 * Internal value pairing a teacher id with its display name.
 */
package com.elmebex.mobile

internal data class StaffTimesheetTarget(
    val teacherId: String,
    val displayName: String
)
