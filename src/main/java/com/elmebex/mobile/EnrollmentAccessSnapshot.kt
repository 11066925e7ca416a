/*
 * Immutable value holder for one enrollment's student, parent contact, verification flag, pending
 * files and message.
 */
package com.elmebex.mobile

data class EnrollmentAccessSnapshot(
    val enrollmentId: String,
    val studentName: String,
    val parentName: String,
    val parentEmail: String,
    val maskedEmails: List<String>,
    val stampInitials: String,
    val isVerified: Boolean,
    val pendingFiles: List<EnrollmentPendingFile>,
    val message: String
)
