/*
 * Wraps a group summary as a no-argument callable that passes the group's raw name to the
 * selection callback.
 */
package com.elmebex.mobile

class GroupSummarySelectAction(
    private val onSelectGroup: (String) -> Unit,
    private val group: StaffAttendanceGroupSummary,
) : () -> Unit {
    override fun invoke() {
        onSelectGroup(group.rawName)
    }
}
