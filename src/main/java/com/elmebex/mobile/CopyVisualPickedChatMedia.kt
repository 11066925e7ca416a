/*
 * Copies visually picked URIs to chat media and appends them, in pick order, after the existing
 * selection.
 */
package com.elmebex.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun List<Uri>.copyVisualPickedChatMedia(
    appContext: Context,
    selectedMedia: MutableState<List<LocalChatMedia>>
) {
    val copied = mapNotNull { uri -> copyChatMediaFromUri(appContext, uri) }
    // An empty result skips the state write entirely.
    if (copied.isNotEmpty()) {
        selectedMedia.value = selectedMedia.value + copied
    }
}
