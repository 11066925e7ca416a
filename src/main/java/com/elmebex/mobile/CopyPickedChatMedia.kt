/*
 * Copies picked URIs to chat media and appends them, in pick order, to the selection state.
 */
package com.elmebex.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun List<Uri>.copyPickedChatMedia(
    appContext: Context,
    selectedMedia: MutableState<List<LocalChatMedia>>
) {
    val copied = mapNotNull { copyChatMediaFromUri(appContext, it) }
    // Leaves the state untouched when every URI yields null or the list is empty.
    if (copied.isNotEmpty()) {
        selectedMedia.value = selectedMedia.value + copied
    }
}
