/*
 * One payroll line, with rate, hours and earnings kept as strings rather than numbers.
 */
package com.elmebex.mobile

data class PayrollLineItem(
    val id: String,
    val description: String,
    val rate: String,
    val hours: String,
    val earnings: String
)
