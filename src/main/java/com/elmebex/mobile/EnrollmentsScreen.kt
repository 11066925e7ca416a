package com.elmebex.mobile

import android.annotation.SuppressLint
import android.app.Application
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens an enrollment to the office: the enrollment number sends the parent a code, the code
 * unlocks the files still to sign, and each file opens the server's signer page. The signer
 * closes itself when it returns to the enrollment files page, and the list is then read again.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun EnrollmentsScreen(sessionViewModel: SessionViewModel, profile: AuthProfile) {
    val appContext = sessionViewModel.getApplication<Application>()
    val scope = rememberCoroutineScope()
    val enrollmentNumber = remember { mutableStateOf("") }
    val verificationCode = remember { mutableStateOf("") }
    val snapshot = remember { mutableStateOf<EnrollmentAccessSnapshot?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val signerUrl = remember { mutableStateOf<String?>(null) }
    val refresher = remember(profile) {
        EnrollmentAccessRefresher(
            scope = scope,
            snapshot = snapshot,
            enrollmentNumber = enrollmentNumber,
            appContext = appContext,
            profile = profile,
            sessionViewModel = sessionViewModel,
            isLoading = isLoading,
            statusMessage = statusMessage
        )
    }
    val closeSigner = {
        signerUrl.value = null
        refresher()
    }

    val url = signerUrl.value
    if (url != null) {
        Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = closeSigner, modifier = Modifier.testTag("enrollmentSignerClose")) {
                Text("Close the signer")
            }
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        webViewClient = EnrollmentSignerWebViewClient(webView = this, onClose = closeSigner)
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("enrollmentSigner")
            )
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedTextField(
            value = enrollmentNumber.value,
            onValueChange = { enrollmentNumber.value = it },
            label = { Text("Enrollment number") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("enrollmentNumber")
        )
        Button(
            onClick = {
                scope.launch {
                    submitEnrollmentAccess(
                        appContext = appContext,
                        profile = profile,
                        normalizedEnrollmentNumber = enrollmentNumber.value.trim(),
                        sessionViewModel = sessionViewModel,
                        isLoading = isLoading,
                        verificationCode = verificationCode,
                        snapshot = snapshot,
                        statusMessage = statusMessage,
                        enrollmentNumber = enrollmentNumber
                    )
                }
            },
            enabled = !isLoading.value && enrollmentNumber.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = Primary),
            modifier = Modifier.testTag("enrollmentStart")
        ) {
            Text("Send the parent a code")
        }
        if (isLoading.value) CircularProgressIndicator(color = Primary)
        if (statusMessage.value.isNotBlank()) {
            Text(text = statusMessage.value, color = Accent, modifier = Modifier.testTag("enrollmentStatus"))
        }

        val current = snapshot.value ?: return@Column
        if (current.studentName.isNotBlank()) {
            Text(text = current.studentName, color = Ink, fontWeight = FontWeight.Bold)
            Text(
                text = listOf(current.parentName, current.parentEmail).filter { it.isNotBlank() }.joinToString(" · "),
                color = Muted
            )
        }
        if (!current.isVerified) {
            if (current.maskedEmails.isNotEmpty()) {
                Text(text = "Code sent to ${current.maskedEmails.joinToString(", ")}", color = Muted)
            }
            OutlinedTextField(
                value = verificationCode.value,
                onValueChange = { verificationCode.value = it },
                label = { Text("Parent's code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("enrollmentCode")
            )
            Button(
                onClick = {
                    scope.launch {
                        verifyEnrollmentAccessCode(
                            appContext = appContext,
                            profile = profile,
                            normalizedEnrollmentNumber = enrollmentNumber.value.trim(),
                            normalizedVerificationCode = verificationCode.value.trim(),
                            sessionViewModel = sessionViewModel,
                            isLoading = isLoading,
                            snapshot = snapshot,
                            statusMessage = statusMessage
                        )
                    }
                },
                enabled = !isLoading.value && verificationCode.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                modifier = Modifier.testTag("enrollmentVerify")
            ) {
                Text("Verify the code")
            }
            return@Column
        }
        current.pendingFiles.forEach { file ->
            Card(
                colors = CardDefaults.cardColors(containerColor = CardBackground),
                border = BorderStroke(1.dp, CardBorder),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("enrollmentFile:${file.id}")
                    .clickable {
                        // The signer page takes the device credentials like every other web page.
                        signerUrl.value = ElmebexApi.makeAuthenticatedWebPageUrl(
                            context = appContext,
                            path = "api/enrollmentsign-1-0-99A.html",
                            profile = profile,
                            queryParams = mapOf(
                                "enrollment" to current.enrollmentId,
                                "file" to file.id,
                                "mailbox" to file.mailboxId,
                                "initials" to current.stampInitials
                            )
                        )
                        if (signerUrl.value == null) statusMessage.value = "Unable to open the signer page."
                    }
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(text = file.fileName, color = Ink, fontWeight = FontWeight.Bold)
                    Text(
                        text = listOf(file.fileType, file.recipientName).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Muted
                    )
                }
            }
        }
    }
}

/**
 * Reads the verified enrollment's files again, e.g. after the signer closes, so signed files
 * leave the list.
 */
internal fun refreshVerifiedFiles(
    scope: CoroutineScope,
    snapshot: MutableState<EnrollmentAccessSnapshot?>,
    enrollmentNumber: MutableState<String>,
    appContext: Application,
    profile: AuthProfile,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>
) {
    scope.launch {
        isLoading.value = true
        try {
            val result = ElmebexApi.fetchEnrollmentAccessFiles(appContext, profile, enrollmentNumber.value.trim())
            snapshot.value = result
            statusMessage.value = result.message
        } catch (_: ElmebexApiError.MobileSessionInvalidated) {
            sessionViewModel.handleMobileSessionInvalidated()
        } catch (error: Exception) {
            statusMessage.value = error.message ?: "Unable to refresh the enrollment files right now."
        }
        isLoading.value = false
    }
}
