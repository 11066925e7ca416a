/*
 * Carries one employment document as five strings; the expiry date stays as unparsed text.
 */
package com.elmebex.mobile

data class StaffEmploymentDocument(
    val id: String,
    val typeName: String,
    val displayName: String,
    val fileName: String,
    val expiryDate: String,
)
