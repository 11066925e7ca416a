/*
 * Pointer-input handler that calls the activity callback on each pointer event it receives.
 */
package com.elmebex.mobile

import androidx.compose.ui.input.pointer.PointerInputScope

internal class AttendanceDetailPointerInput(
    private val onUserActivity: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            // Every pointer event counts as user activity.
            while (true) {
                // The loop has no exit; it ends only when the coroutine is cancelled.
                awaitPointerEvent()
                onUserActivity()
            }
        }
    }
}
