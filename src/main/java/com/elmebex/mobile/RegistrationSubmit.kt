/*
 * Submits a guardian's registration. It reads the chosen student, curriculum, program, class flags
 * and fee flags from Compose state, and writes the reply or an error text to message.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun sendRegistration(
    appContext: Application,
    profile: AuthProfile,
    students: List<GuardianStudent>,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    selectedStudentIndex: MutableState<Int>,
    selectedCurriculumIndex: MutableState<Int>,
    selectedProgramIndex: MutableState<Int>,
    selectedClasses: MutableState<List<Boolean>>,
    selectedFees: MutableState<List<Boolean>>,
    message: MutableState<String?>
) {
    isSubmitting.value = true
    try {
        // An out-of-range selectedStudentIndex throws inside the try, so it ends up as the generic
        // failure message.
        val student = students[selectedStudentIndex.value]
        val result = ElmebexApi.submitRegistration(
            appContext,
            profile,
            student,
            selectedCurriculumIndex.value,
            selectedProgramIndex.value,
            selectedClasses.value,
            selectedFees.value
        )
        message.value = result
    } catch (e: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        message.value = "Unable to submit registration right now."
    }
    // This is reached after success and after either catch, so the submitting flag is cleared in
    // each of those cases.
    isSubmitting.value = false
}
