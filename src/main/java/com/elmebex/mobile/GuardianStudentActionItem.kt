package com.elmebex.mobile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can build these items.
 */
private data class GuardianStudentActionItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)
