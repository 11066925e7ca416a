/*
 * A group choice when editing staff: its id, display name and whether it is selected.
 */
package com.elmebex.mobile

data class StaffEditGroupOption(
    val id: String,
    val name: String,
    val isSelected: Boolean,
)
