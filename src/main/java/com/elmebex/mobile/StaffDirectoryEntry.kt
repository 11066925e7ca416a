/*
 * Holds one staff directory person; data-class equality compares all five String fields.
 */
package com.elmebex.mobile

internal data class StaffDirectoryEntry(
    val id: String,
    val teacherId: String,
    val fullName: String,
    val roleDescription: String,
    val email: String,
)
