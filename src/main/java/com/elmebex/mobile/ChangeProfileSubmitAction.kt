/*
 * Submits a profile switch: marks submission in progress, clears the message, calls the API with
 * the chosen index, then records success and the reply, refreshing the session on success.
 */
package com.elmebex.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChangeProfileSubmitAction(
    private val sessionViewModel: SessionViewModel,
    private val latestProfile: AuthProfile,
    private val isSubmitting: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val selectedIndex: MutableState<Int>,
    private val isSuccess: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSubmitting.value = true
        message.value = ""
        try {
            val response = ElmebexApi.changeProfile(
                context = sessionViewModel.getApplication(),
                profile = latestProfile,
                targetIndex = selectedIndex.value,
            )
            // Any response with a word starting "success" in any case counts, e.g. "Switch SUCCESS"
            // or "switched successfully", but not "unsuccessful".
            isSuccess.value = Regex("\\bsuccess", RegexOption.IGNORE_CASE).containsMatchIn(response)
            // A blank reply is replaced by a fallback text, whatever the success flag.
            message.value = response.ifBlank { "No message was returned by the server." }
            if (isSuccess.value) {
                sessionViewModel.refreshSession()
            }
        } catch (error: Exception) {
            // Failure also clears any success flag that a previous run may have set.
            isSuccess.value = false
            message.value = error.message ?: "Unable to switch profiles right now."
        }
        // Reached after success or a caught exception, so the in-progress flag is reset either
        // way.
        isSubmitting.value = false
    }
}
