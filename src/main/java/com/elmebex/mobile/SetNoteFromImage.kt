/*
 * Copies a picked image into local chat media and makes it the selected note, always tagged as an
 * image.
 */
package com.elmebex.mobile

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun setNoteFromImage(appContext: Application, uri: Uri, selectedNote: MutableState<LocalChatMedia?>) {
    val localFile = copyChatMediaFromUri(appContext, uri)
    // A null copy leaves the previously selected note in place.
    if (localFile != null) selectedNote.value = localFile.copy(mediaKind = "image")
}
