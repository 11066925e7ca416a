/*
 * One pending-fee row, with the id and all amounts kept as unparsed strings.
 */
package com.elmebex.mobile

data class GuardianPendingFeeRow(
    val id: String,
    val program: String,
    val fee: String,
    val totalDue: String,
    val totalPaid: String,
    val balanceDue: String,
)
