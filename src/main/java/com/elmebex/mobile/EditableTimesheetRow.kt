/*
 * Editable copy of a StaffTimesheetRow: the secondary constructor copies the row's values into a
 * new mutable list, edits go into that list, and asSnapshotRow copies them back out with a total
 * recomputed by totalString.
 */
package com.elmebex.mobile

import java.text.DecimalFormat

internal data class EditableTimesheetRow(
    val id: String,
    val contractId: String,
    val roleName: String,
    val unit: String,
    val payRate: String,
    val rateType: String,
    val suggestedHours: String,
    val values: MutableList<String>,
) {
    constructor(row: StaffTimesheetRow) : this(
        id = row.id,
        contractId = row.contractId,
        roleName = row.roleName,
        unit = row.unit,
        payRate = row.payRate,
        rateType = row.rateType,
        suggestedHours = row.suggestedHours,
        values = row.values.toMutableList(),
    )

    fun asSnapshotRow(): StaffTimesheetRow {
        return StaffTimesheetRow(
            id = id,
            contractId = contractId,
            roleName = roleName,
            unit = unit,
            payRate = payRate,
            rateType = rateType,
            suggestedHours = suggestedHours,
            values = values.toList(),
            total = totalString(),
        )
    }

    fun totalString(): String {
        // Blank or unparsable entries count as zero, so " 1.5 ", "2" and "x" sum to 3.5.
        val sum = values.sumOf { value -> value.trim().toDoubleOrNull() ?: 0.0 }
        // For kms the total shows up to two decimals (3.5 gives "3.5"), while any other unit
        // always shows two ("3.50").
        return if (unit.equals("kms", ignoreCase = true)) {
            val formatter = DecimalFormat("0.##")
            formatter.format(sum)
        } else {
            val formatter = DecimalFormat("0.00")
            formatter.format(sum)
        }
    }
}
