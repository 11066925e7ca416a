/*
 * Sends one attendance action for a student to the campus or classroom endpoint, chosen by mode,
 * then refreshes the attendance list without the full-screen loader. Progress and results go
 * through the caller's Compose state holders: isUpdating is raised before the request, and
 * actionMessage shows the server reply or an error text.
 */
package com.elmebex.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateStaffAttendance(
    mode: StaffAttendanceMode,
    sessionViewModel: SessionViewModel,
    profile: AuthProfile,
    action: String,
    student: StaffAttendanceStudentEntry,
    isUpdating: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    selectedGroupKey: MutableState<String>,
    selectedAlphaKey: MutableState<String>,
    coroutineScope: CoroutineScope,
    sharedPrefs: SharedPreferences,
    prefsKey: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    snapshot: MutableState<StaffAttendanceSnapshot?>
) {
    isUpdating.value = true
    // Cleared so the previous action's result is not shown while this request runs.
    actionMessage.value = ""
    try {
        // Both branches pass the same arguments and differ only in the endpoint, using the group
        // and alpha selections as they stand at call time.
        val message = when (mode) {
            StaffAttendanceMode.CAMPUS -> ElmebexApi.updateAttendance(
                context = sessionViewModel.getApplication(),
                profile = profile,
                action = action,
                studentId = student.studentId,
                groupId = student.groupId,
                groupKey = selectedGroupKey.value,
                alphaKey = selectedAlphaKey.value
            )
            StaffAttendanceMode.CLASSROOM -> ElmebexApi.updateClassroomAttendance(
                context = sessionViewModel.getApplication(),
                profile = profile,
                action = action,
                studentId = student.studentId,
                groupId = student.groupId,
                groupKey = selectedGroupKey.value,
                alphaKey = selectedAlphaKey.value
            )
        }
        actionMessage.value = message
        // The reload runs only after a successful update; showLoader = false refreshes the list
        // without hiding it behind the loader.
        loadAttendance(
            coroutineScope = coroutineScope,
            mode = mode,
            sharedPrefs = sharedPrefs,
            prefsKey = prefsKey,
            sessionViewModel = sessionViewModel,
            profile = profile,
            isLoading = isLoading,
            errorMessage = errorMessage,
            selectedGroupKey = selectedGroupKey,
            selectedAlphaKey = selectedAlphaKey,
            snapshot = snapshot,
            actionMessage = actionMessage,
            showLoader = false
        )
    } catch (invalidated: ElmebexApiError.MobileSessionInvalidated) {
        // An invalidated session goes to the view model and sets no message.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        actionMessage.value = e.message ?: "Unable to update attendance right now."
    }
    // Reached after success and after either catch branch.
    isUpdating.value = false
}
