package com.elmebex.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Every pointer event on the screen counts as attendance activity.
internal suspend fun AwaitPointerEventScope.attendanceActivityLoop(
    attendanceActivityTick: MutableState<Long>
) {
    // Loops until the surrounding pointer-input coroutine is cancelled.
    while (true) {
        awaitPointerEvent()
        // Runs on every event of any type, so each touch, move or release refreshes the tick.
        markAttendanceActivity(attendanceActivityTick)
    }
}
