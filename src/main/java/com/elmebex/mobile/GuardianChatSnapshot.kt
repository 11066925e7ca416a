/*
 * Bundles one loaded chat state: the room list, the selected room, its participants, messages and
 * pending teacher uploads.
 */
package com.elmebex.mobile

/**
 * hasMoreMessages and nextOffset carry paging state, and selectedRoomId is nullable.
 */
data class GuardianChatSnapshot(
    val rooms: List<GuardianChatRoom>,
    val selectedRoomId: Int?,
    val roomTitle: String,
    val participantNames: List<String>,
    val participantCount: Int,
    val participantOnlineCount: Int,
    val familyMessageEnabled: Boolean,
    val messages: List<GuardianChatMessage>,
    val pendingTeacherUploads: List<PendingTeacherUpload>,
    val hasMoreMessages: Boolean,
    val nextOffset: Int,
    val message: String,
)
