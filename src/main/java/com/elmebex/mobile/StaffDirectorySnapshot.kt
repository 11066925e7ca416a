/*
 * Bundles a list of staff directory entries with a single message String.
 */
package com.elmebex.mobile

internal data class StaffDirectorySnapshot(
    val entries: List<StaffDirectoryEntry>,
    val message: String,
)
