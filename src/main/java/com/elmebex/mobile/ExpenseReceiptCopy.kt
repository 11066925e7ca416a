/*
 * Copies a picked receipt into local chat media and stores it as an image selection; a failed copy
 * keeps the prior selection.
 */
package com.elmebex.mobile

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun copyExpenseReceipt(
    appContext: Application,
    uri: Uri,
    selectedReceipt: MutableState<LocalChatMedia?>,
) {
    val copied = copyChatMediaFromUri(appContext, uri)
    if (copied != null) {
        selectedReceipt.value = copied.copy(mediaKind = "image")
    }
}
