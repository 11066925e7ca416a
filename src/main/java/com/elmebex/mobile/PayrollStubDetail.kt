/*
 * Holds one pay stub as plain values: employer and employee details, pay period and schedule, line
 * items, earnings, current and year-to-date deductions, and net and total pay.
 */
package com.elmebex.mobile

/**
 * As a data class, equality, hashing and copy cover every field below. Amounts and dates are
 * Strings, so callers must parse them before any arithmetic or date comparison.
 */
data class PayrollStubDetail(
    val adviceId: String,
    val teacherName: String,
    val employerName: String,
    val employerStreet: String,
    val employerCity: String,
    val employerProvince: String,
    val payBeginDate: String,
    val payEndDate: String,
    val scheduleDate: String,
    val frequency: String,

    val employeeStreet: String,
    val employeeCity: String,
    val employeeProvince: String,
    val employeePostal: String,
    val employeeId: String,
    val sin: String,
    val payType: String,
    val isVoided: Boolean,

    val payDetails: List<PayrollLineItem>,

    val subsidy: String,
    val conveyance: String,
    val income: String,
    val totalIncome: String,

    val ytdFederal: String,
    val ytdProvincial: String,
    val ytdCpp: String,
    val ytdEi: String,

    val currentFederal: String,
    val currentProvincial: String,
    val currentCpp: String,
    val currentEi: String,

    val totalDeductions: String,

    val netPay: String,
    val totalPay: String,
    val footnote: String
)
