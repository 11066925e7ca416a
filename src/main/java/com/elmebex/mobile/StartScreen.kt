/*
 * Enumerates the screens the app can name as a starting point.
 */
package com.elmebex.mobile

/**
 * Ordinal values follow declaration order, so inserting or reordering entries shifts them.
 */
enum class StartScreen {
    HOME,
    STUDENTS,
    GUARDIAN_REQUEST_CHILD,
    GUARDIAN_LOGS,
    STAFF,
    STAFF_EDIT,
    ATTENDANCE,
    CLASSROOM_ATTENDANCE,
    ENROLLMENTS,
    CHAT,
    TIMESHEET,
    LEAVE,
    GUARDIAN_PAYMENTS,
    GUARDIAN_PENDING_FEES,
    GUARDIAN_REGISTRATION,
    PAYROLL,
    EXPENSE,
    DOCUMENTS,
    SURVEYS,
    UNLOCK_DOOR,
    PROFILE,
    ACCOUNT
}
