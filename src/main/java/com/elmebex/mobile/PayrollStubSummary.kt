/*
 * Holds one pay stub's display fields, all stored as text.
 */
package com.elmebex.mobile

data class PayrollStubSummary(
    val id: String,
    val monthLabel: String,
    val earnings: String,
    val payMode: String,
    val payStatus: String,
)
