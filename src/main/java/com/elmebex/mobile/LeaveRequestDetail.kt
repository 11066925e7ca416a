/*
 * Holds one leave request's details as a single value: dates, times and total hours are kept as
 * strings, alongside approval, rejection and cancellation records, four flags, attachment and log
 * lists, and a message.
 */
package com.elmebex.mobile

/**
 * As a data class, it gets equals, hashCode, toString and copy over all 24 properties. Every
 * property is a non-null val with no default, so callers must supply each one, for example an
 * empty string or list where nothing applies.
 */
public data class LeaveRequestDetail(
    public val requestId: String,
    public val employeeName: String,
    public val employeeAccess: String,
    public val statusText: String,
    public val leaveTypeName: String,
    public val fromDateTime: String,
    public val toDateTime: String,
    public val submittedOn: String,
    public val reason: String,
    public val employeeComment: String,
    public val approverComment: String,
    public val approvedBy: String,
    public val approvedOn: String,
    public val rejectedBy: String,
    public val rejectedOn: String,
    public val cancelledOn: String,
    public val totalHours: String,
    public val isEmergency: Boolean,
    public val doctorsNoteRequired: Boolean,
    public val doctorsNoteUploaded: Boolean,
    public val canManageRequest: Boolean,
    public val attachments: List<LeaveAttachment>,
    public val logs: List<LeaveLogEntry>,
    public val message: String,
)
