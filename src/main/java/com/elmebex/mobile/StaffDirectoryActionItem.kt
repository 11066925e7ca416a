package com.elmebex.mobile

/**
 * Private data class, so it is visible only inside this file. The action is kept as a plain
 * String.
 */
private data class StaffDirectoryActionItem(
    val title: String,
    val subtitle: String,
    val icon: String,
    val action: String,
)
