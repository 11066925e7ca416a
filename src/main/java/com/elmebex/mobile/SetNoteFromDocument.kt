/*
 * Copies a picked document into local chat media and makes it the selected note.
 */
package com.elmebex.mobile

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun setNoteFromDocument(appContext: Application, uri: Uri, selectedNote: MutableState<LocalChatMedia?>) {
    val localFile = copyChatMediaFromUri(appContext, uri)
    // A null copy leaves any previously selected note unchanged.
    if (localFile != null) {
        // The extension check ignores case, so report.PDF counts as pdf and every other extension
        // counts as image.
        selectedNote.value = localFile.copy(mediaKind = if (localFile.file.extension.equals("pdf", true)) "pdf" else "image")
    }
}
