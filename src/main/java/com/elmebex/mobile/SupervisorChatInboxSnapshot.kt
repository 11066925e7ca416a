/*
 * Bundles chat threads, live group targets and pending media approvals into one value.
 */
package com.elmebex.mobile

data class SupervisorChatInboxSnapshot(
    val threads: List<SupervisorChatThread>,
    val liveGroups: List<LiveGroupChatTarget>,
    val pendingApprovals: List<PendingChatMediaApproval>
)
