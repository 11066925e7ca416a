/*
 * Pairs a teacher id with a display name, visible only within this module.
 */
package com.elmebex.mobile

internal data class StaffExpenseTarget(val teacherId: String, val displayName: String)
