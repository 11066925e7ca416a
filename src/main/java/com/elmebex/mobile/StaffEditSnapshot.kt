/*
 * Holds a staff member's editable profile, log and editing permission flags, required time-in and
 * time-out settings, group options and employment documents in one value with read-only
 * properties.
 */
package com.elmebex.mobile

/**
 * As a data class, equality, hashCode and copy cover every constructor field, including both
 * lists, so an edited value is built with copy and named arguments.
 */
data class StaffEditSnapshot(
    val teacherId: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val homePhone: String,
    val cellPhone: String,
    val streetAddress: String,
    val city: String,
    val province: String,
    val postalCode: String,
    val iden: String,
    val sinMasked: String,
    val infantLogEnabled: Boolean,
    val toddlerLogEnabled: Boolean,
    val preschoolLogEnabled: Boolean,
    val kinderLogEnabled: Boolean,
    val editEvaluationEnabled: Boolean,
    val editAppointmentsEnabled: Boolean,
    val familyMessageEnabled: Boolean,
    val mustTimeIn: String,
    val mustTimeInNotify: Int,
    val mustTimeOut: String,
    val mustTimeOutNotify: Int,
    val groups: List<StaffEditGroupOption>,
    val documents: List<StaffEmploymentDocument>,
    val message: String
)
