package com.elmebex.mobile

/**
 * Internal, so the staff screens can build it. The action is kept as a plain String.
 */
internal data class StaffDirectoryActionItem(
    val title: String,
    val subtitle: String,
    val icon: String,
    val action: String,
)
