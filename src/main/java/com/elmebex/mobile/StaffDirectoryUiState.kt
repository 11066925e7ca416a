/*
 * Immutable staff search state: name and email inputs, optional result snapshot, a searched flag
 * and status text; all start empty or false.
 */
package com.elmebex.mobile

internal data class StaffDirectoryUiState(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val snapshot: StaffDirectorySnapshot? = null,
    val hasSearched: Boolean = false,
    val statusMessage: String = "",
)
