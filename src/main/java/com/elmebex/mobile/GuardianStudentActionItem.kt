package com.elmebex.mobile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One action shown on a student's card in the students screen.
 */
internal data class GuardianStudentActionItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)
