package com.elmebex.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One student row of the attendance list. Called from the list's item lambda: the Compose
 * compiler does not transform a class that implements a composable function type.
 */
internal class AttendanceStudentItemContent(
    private val items: List<StaffAttendanceStudentEntry>,
    private val isUpdating: Boolean,
    private val onUserActivity: () -> Unit,
    private val onAction: (StaffAttendanceStudentEntry, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // isUpdating applies to every card, not only to the entry being changed.
        AttendanceStudentCard(
            entry = entry,
            isUpdating = isUpdating,
        ) { action ->
            onUserActivity()
            // Activity is reported first, so it is recorded even if onAction throws.
            onAction(entry, action)
        }
    }
}
