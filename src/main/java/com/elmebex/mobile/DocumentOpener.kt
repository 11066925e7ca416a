/*
 * Downloads a guardian document and opens it locally, setting a loading flag for the duration and
 * replacing any exception with one fixed error message.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun openDocument(
    appContext: Application,
    profile: AuthProfile,
    document: GuardianDocument,
    isOpeningDocument: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    isOpeningDocument.value = true
    errorMessage.value = ""

    try {
        val url = ElmebexApi.makeGuardianDocumentUrl(appContext, profile, document)
        // Matching ignores case, and any other type falls back to pdf, so "DOCX" or a blank type
        // opens as pdf.
        val kind = when (document.fileType.lowercase()) {
            "pdf" -> "pdf"
            "jpg", "jpeg", "png", "gif", "webp", "heic", "heif" -> "image"
            else -> "pdf"
        }
        // For example, a blank name with id 42 and a blank type becomes document_42.pdf.
        val fileName = document.fileName.ifBlank {
            "document_${document.id}.${document.fileType.ifBlank { "pdf" }}"
        }
        val localFile = downloadGenericAttachment(appContext, url, fileName, kind)
        openLocalFile(appContext, localFile, kind, "Open Document")
    } catch (_: Exception) {
        errorMessage.value = "Unable to open this document right now."
    }

    isOpeningDocument.value = false
}
