/*
 * Same two fields as StaffExpenseTarget, but a separate type, so the two aren't interchangeable.
 */
package com.elmebex.mobile

internal data class StaffPayrollTarget(val teacherId: String, val displayName: String)
