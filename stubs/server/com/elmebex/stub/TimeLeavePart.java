package com.elmebex.stub;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stands in for the ElmeBex server's timesheet and leave services: "timesheet" (GetTimesheet and
 * the multipart Save/Submit/Approve/Reject/ResetTimesheet), "leave" (GetLeaveDashboard,
 * GetLeaveRequest, Create/Approve/RejectLeaveRequest), "leaveupload" (the doctor's note) and the
 * leave attachment files under /leave-attachments/. State is seeded from stubs/seed/timeleave.txt.
 */
final class TimeLeavePart {
    static final String ATTACHMENT_ROOT = "/leave-attachments/";
    private static final Set<String> APPROVERS = Set.of("operator", "supervisor", "office", "director");
    private static final String[] STATUS_TEXT = {"Open", "Submitted", "Approved", "Rejected"};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** One timesheet row of a staff member. */
    static final class Contract {
        final String id;
        final String role;
        final String unit;
        final String payRate;
        final String rateType;
        final String suggested;

        Contract(Map<String, String> seed) {
            id = seed.get("contract");
            role = seed.get("role");
            unit = seed.getOrDefault("unit", "hours");
            payRate = seed.getOrDefault("payrate", "");
            rateType = seed.getOrDefault("ratetype", "");
            suggested = seed.getOrDefault("suggested", "");
        }
    }

    /** One staff member's week: the hours per contract and day, its status and its history. */
    static final class Week {
        int status;
        final Map<String, String[]> hours = new LinkedHashMap<>();
        String[] logged = new String[7];
        final List<String> notes = new ArrayList<>();
        final List<String> statusAudit = new ArrayList<>();
        final List<String> hoursAudit = new ArrayList<>();

        Week() {
            Arrays.fill(logged, "0");
        }
    }

    /** One leave request with its attachments and log. */
    static final class Leave {
        final String id;
        final StubAccount staff;
        final Map<String, String> type;
        final LocalDateTime from;
        final LocalDateTime to;
        final String reason;
        final boolean emergency;
        final String submitted;
        String status = "Pending";
        String approverComment = "";
        String decidedBy = "";
        String decidedOn = "";
        final List<String[]> attachments = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        final List<String[]> log = new ArrayList<>();

        Leave(String id, StubAccount staff, Map<String, String> type, LocalDateTime from, LocalDateTime to,
              String reason, boolean emergency, String submitted) {
            this.id = id;
            this.staff = staff;
            this.type = type;
            this.from = from;
            this.to = to;
            this.reason = reason;
            this.emergency = emergency;
            this.submitted = submitted;
        }
    }

    private final StubServer server;
    /** Staff by e-mail and by teacher id: the accounts, and the directory's staff who do not sign in. */
    private final Map<String, StubAccount> staffMembers = new HashMap<>();
    private final Map<String, List<Contract>> contracts = new HashMap<>();
    private final Map<String, Week> weeks = new HashMap<>();
    private final Map<String, Map<String, String>> leaveTypes = new LinkedHashMap<>();
    private final Map<String, Leave> leaves = new LinkedHashMap<>();
    private int nextLeaveId = 600;

    TimeLeavePart(StubServer server) {
        this.server = server;
        for (StubAccount account : server.accounts()) {
            staffMembers.put(account.email(), account);
            staffMembers.put(account.userId(), account);
        }
        for (Map<String, String> person : Seed.read("staff")) {
            if (person.get("kind").equals("staff") && !staffMembers.containsKey(person.get("teacherid"))) {
                StubAccount member = new StubAccount(Map.of("uid", person.get("teacherid"), "email", person.get("email"),
                    "access", "Teacher", "fullname", StaffPart.fullName(person)));
                staffMembers.put(member.email(), member);
                staffMembers.put(member.userId(), member);
            }
        }
        for (Map<String, String> record : Seed.read("timeleave")) {
            StubAccount staff = staffMembers.get(record.getOrDefault("staff", ""));
            switch (record.getOrDefault("kind", "")) {
                case "contract" -> contracts.computeIfAbsent(staff.userId(), key -> new ArrayList<>()).add(new Contract(record));
                case "week" -> seedWeek(staff, record);
                case "note" -> week(staff, Integer.parseInt(record.get("week"))).notes
                    .add(record.get("date") + "|" + staff.fullName() + "|" + record.get("text"));
                case "leavetype" -> leaveTypes.put(record.get("id"), record);
                case "leave" -> seedLeave(staff, record);
                case "attachment" -> {
                    Leave leave = leaves.get(record.get("leave"));
                    attach(leave, record.get("type"), record.get("name"), record.get("date"),
                        ("%PDF-1.4\n% " + record.get("name") + "\n").getBytes(StandardCharsets.UTF_8));
                }
                default -> throw new IllegalArgumentException("Unknown timeleave seed record " + record);
            }
        }
        server.handle("timesheet", this::timesheet);
        server.handle("leave", this::leave);
        server.handle("leaveupload", this::leaveUpload);
        server.download(ATTACHMENT_ROOT, this::attachmentFile);
    }

    // ---- timesheet ----

    private String timesheet(StubRequest request) {
        StubAccount viewer = request.account();
        if (viewer == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        StubAccount staff = staffOf(viewer, request.field("teacherid"));
        if (staff == null) {
            return Xml.tag("message", "That staff member was not found.");
        }
        if (staff != viewer && !isApprover(viewer)) {
            return Xml.tag("message", "Only a supervisor can open another staff member's timesheet.");
        }
        int offset;
        try {
            offset = Integer.parseInt(request.field("week"));
        } catch (NumberFormatException badWeek) {
            return Xml.tag("message", "That week is not known.");
        }
        Week week = week(staff, offset);
        String type = request.field("type");
        String message = switch (type) {
            case "GetTimesheet" -> "";
            case "SaveTimesheet", "SubmitTimesheet" -> ownChange(viewer, staff, offset, week, request, type);
            case "ApproveTimesheet", "RejectTimesheet", "ResetTimesheet" -> decide(viewer, staff, offset, week, request, type);
            default -> "The timesheet service has no " + type + " action.";
        };
        return weekXml(viewer, staff, offset, week) + Xml.tag("message", message);
    }

    private String ownChange(StubAccount viewer, StubAccount staff, int offset, Week week, StubRequest request, String type) {
        if (staff != viewer) {
            return "Only " + staff.fullName() + " can save or submit this timesheet.";
        }
        if (!editable(week)) {
            return "This timesheet is " + STATUS_TEXT[week.status].toLowerCase(Locale.ROOT) + " and can no longer be changed.";
        }
        String error = applyRows(viewer, staff, offset, week, request.field("rows"));
        if (error != null) {
            return error;
        }
        addNote(viewer, week, request.field("msg"));
        if (type.equals("SubmitTimesheet")) {
            setStatus(viewer, week, 1, request.field("msg"));
            return "Timesheet submitted for approval.";
        }
        return "Timesheet saved.";
    }

    private String decide(StubAccount viewer, StubAccount staff, int offset, Week week, StubRequest request, String type) {
        String note = request.field("msg").trim();
        if (!isApprover(viewer) || staff == viewer) {
            return "Only a supervisor can approve, reject or reset another staff member's timesheet.";
        }
        switch (type) {
            case "ApproveTimesheet" -> {
                if (week.status != 1) {
                    return "Only a submitted timesheet can be approved.";
                }
                String error = applyRows(viewer, staff, offset, week, request.field("rows"));
                if (error != null) {
                    return error;
                }
                addNote(viewer, week, note);
                setStatus(viewer, week, 2, note);
                return "Timesheet approved.";
            }
            case "RejectTimesheet" -> {
                if (week.status != 1) {
                    return "Only a submitted timesheet can be rejected.";
                }
                if (note.isEmpty()) {
                    return "Add a note saying why the timesheet is rejected.";
                }
                addNote(viewer, week, note);
                setStatus(viewer, week, 3, note);
                return "Timesheet rejected.";
            }
            default -> {
                if (week.status == 0) {
                    return "This timesheet is already open.";
                }
                addNote(viewer, week, note);
                setStatus(viewer, week, 0, note);
                return "Timesheet reset to open.";
            }
        }
    }

    /**
     * Reads "contract::v1~..~v7@@@..." as submitTimesheetAction joins it; every value must be blank
     * or a number of at least 0. Changed cells go to the hours audit.
     */
    private String applyRows(StubAccount viewer, StubAccount staff, int offset, Week week, String rows) {
        Map<String, String[]> parsed = new LinkedHashMap<>();
        for (String row : rows.split("@@@")) {
            if (row.isBlank()) {
                continue;
            }
            int split = row.indexOf("::");
            String contractId = split < 0 ? row : row.substring(0, split);
            if (contract(staff, contractId) == null) {
                return "The timesheet row " + contractId + " is not one of " + staff.fullName() + "'s contracts.";
            }
            String[] values = new String[7];
            Arrays.fill(values, "");
            String[] cells = split < 0 ? new String[0] : row.substring(split + 2).split("~", -1);
            for (int day = 0; day < Math.min(7, cells.length); day++) {
                String cell = cells[day].trim();
                if (!cell.isEmpty() && parse(cell) < 0) {
                    return "Enter the hours as numbers of 0 or more, e.g. 7.5 (not \"" + cell + "\").";
                }
                values[day] = cell;
            }
            parsed.put(contractId, values);
        }
        LocalDate start = weekStart(offset);
        for (Map.Entry<String, String[]> entry : parsed.entrySet()) {
            String[] old = week.hours.getOrDefault(entry.getKey(), blankDays());
            for (int day = 0; day < 7; day++) {
                if (!old[day].equals(entry.getValue()[day])) {
                    LocalDate date = start.plusDays(day);
                    // Blank hours are written as 0: two empty fields side by side would read as the
                    // app's "|||" entry separator.
                    week.hoursAudit.add(String.join("|", contract(staff, entry.getKey()).role, date.toString(), "",
                        blankAsZero(old[day]), blankAsZero(entry.getValue()[day]), now(), staff.fullName(), viewer.fullName(),
                        date.equals(LocalDate.now()) ? "1" : "0", "0"));
                }
            }
            week.hours.put(entry.getKey(), entry.getValue());
        }
        return null;
    }

    private void addNote(StubAccount author, Week week, String note) {
        if (!note.isBlank()) {
            week.notes.add(now() + "|" + author.fullName() + "|" + note.trim());
        }
    }

    /** Records a status change; without a note the reason is the new status, never blank (see applyRows). */
    private void setStatus(StubAccount author, Week week, int status, String reason) {
        week.statusAudit.add(String.join("|", now(), LocalDate.now().toString(), author.fullName(),
            String.valueOf(week.status), String.valueOf(status), reason.isBlank() ? STATUS_TEXT[status] : reason.trim()));
        week.status = status;
    }

    private String weekXml(StubAccount viewer, StubAccount staff, int offset, Week week) {
        LocalDate start = weekStart(offset);
        List<String> dates = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            LocalDate date = start.plusDays(day);
            dates.add(date.toString());
            labels.add(date.format(DateTimeFormatter.ofPattern("EEE d", Locale.US)));
        }
        List<String> ids = new ArrayList<>();
        List<String> roles = new ArrayList<>();
        List<String> units = new ArrayList<>();
        List<String> rates = new ArrayList<>();
        List<String> rateTypes = new ArrayList<>();
        List<String> suggested = new ArrayList<>();
        List<String> values = new ArrayList<>();
        List<String> rowTotals = new ArrayList<>();
        double[] dayTotals = new double[7];
        for (Contract contract : contracts.getOrDefault(staff.userId(), List.of())) {
            String[] hours = week.hours.getOrDefault(contract.id, blankDays());
            double total = 0;
            for (int day = 0; day < 7; day++) {
                double value = Math.max(0, parse(hours[day]));
                total += value;
                if (!contract.unit.equalsIgnoreCase("kms")) {
                    dayTotals[day] += value;
                }
            }
            ids.add(contract.id);
            roles.add(contract.role);
            units.add(contract.unit);
            rates.add(contract.payRate);
            rateTypes.add(contract.rateType);
            suggested.add(contract.suggested);
            values.add(String.join("~", hours));
            rowTotals.add(new DecimalFormat(contract.unit.equalsIgnoreCase("kms") ? "0.##" : "0.00").format(total));
        }
        List<String> totals = new ArrayList<>();
        for (double total : dayTotals) {
            totals.add(new DecimalFormat("0.00").format(total));
        }
        boolean decider = isApprover(viewer) && staff != viewer;
        return Xml.tag("teacher", staff.fullName())
            + Xml.tag("week", start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
            + Xml.tag("weeklabel", start.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)) + " – "
                + start.plusDays(6).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)))
            + Xml.tag("weekstart", start)
            + Xml.tag("status", week.status)
            + Xml.tag("statustext", STATUS_TEXT[week.status])
            + Xml.tag("editable", staff == viewer && editable(week) ? 1 : 0)
            + Xml.tag("canapprove", decider && week.status == 1 ? 1 : 0)
            + Xml.tag("canreject", decider && week.status == 1 ? 1 : 0)
            + Xml.tag("canreset", decider && week.status != 0 ? 1 : 0)
            + Xml.list("dates", dates, "|")
            + Xml.list("labels", labels, "|")
            + Xml.list("contractids", ids, "|")
            + Xml.list("roles", roles, "|")
            + Xml.list("units", units, "|")
            + Xml.list("payrates", rates, "|")
            + Xml.list("ratetypes", rateTypes, "|")
            + Xml.list("suggested", suggested, "|")
            + Xml.list("values", values, "@@@")
            + Xml.list("rowtotals", rowTotals, "|")
            + Xml.list("totals", totals, "|")
            + Xml.list("logged", Arrays.asList(week.logged), "|")
            + Xml.list("notes", week.notes, "|||")
            + Xml.list("statusaudit", week.statusAudit, "|||")
            + Xml.list("hoursaudit", week.hoursAudit, "|||");
    }

    private void seedWeek(StubAccount staff, Map<String, String> record) {
        Week week = week(staff, Integer.parseInt(record.get("week")));
        week.status = Integer.parseInt(record.getOrDefault("status", "0"));
        for (Contract contract : contracts.getOrDefault(staff.userId(), List.of())) {
            if (record.containsKey(contract.id)) {
                String[] days = blankDays();
                String[] given = record.get(contract.id).split("~", -1);
                System.arraycopy(given, 0, days, 0, Math.min(7, given.length));
                week.hours.put(contract.id, days);
            }
        }
        if (record.containsKey("logged")) {
            week.logged = record.get("logged").split("~", -1);
        }
    }

    private Week week(StubAccount staff, int offset) {
        return weeks.computeIfAbsent(staff.userId() + "@" + offset, key -> new Week());
    }

    private static boolean editable(Week week) {
        return week.status == 0 || week.status == 3;
    }

    private Contract contract(StubAccount staff, String id) {
        for (Contract contract : contracts.getOrDefault(staff.userId(), List.of())) {
            if (contract.id.equals(id)) {
                return contract;
            }
        }
        return null;
    }

    private static LocalDate weekStart(int offset) {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(offset);
    }

    private static String[] blankDays() {
        String[] days = new String[7];
        Arrays.fill(days, "");
        return days;
    }

    private static String blankAsZero(String hours) {
        return hours.isBlank() ? "0" : hours;
    }

    /** The number in a cell; blank counts 0, anything unreadable -1. */
    private static double parse(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    // ---- leave ----

    private String leave(StubRequest request) {
        StubAccount viewer = request.account();
        if (viewer == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        String type = request.field("type");
        return switch (type) {
            case "GetLeaveDashboard" -> dashboardXml(viewer) + Xml.tag("message", "");
            case "GetLeaveRequest" -> {
                Leave leave = visibleLeave(viewer, request.field("item"));
                yield leave == null ? Xml.tag("message", "That leave request was not found.") : detailXml(viewer, leave);
            }
            case "CreateLeaveRequest" -> create(viewer, request);
            case "ApproveLeaveRequest", "RejectLeaveRequest" -> Xml.tag("message", decideLeave(viewer, request, type));
            default -> Xml.tag("message", "The leave service has no " + type + " action.");
        };
    }

    private String create(StubAccount viewer, StubRequest request) {
        Map<String, String> type = leaveTypes.get(request.field("leave_type_id"));
        if (type == null) {
            return Xml.tag("message", "Choose a leave type.");
        }
        LocalDateTime from;
        LocalDateTime to;
        try {
            from = LocalDateTime.of(LocalDate.parse(request.field("from_date")), LocalTime.parse(request.field("from_time")));
            to = LocalDateTime.of(LocalDate.parse(request.field("to_date")), LocalTime.parse(request.field("to_time")));
        } catch (DateTimeParseException badDate) {
            return Xml.tag("message", "Enter the dates as YYYY-MM-DD and the times as HH:MM.");
        }
        if (!to.isAfter(from)) {
            return Xml.tag("message", "The leave must end after it starts.");
        }
        String reason = request.field("reason").trim();
        if (reason.isEmpty()) {
            return Xml.tag("message", "Give a reason for the leave.");
        }
        Leave leave = new Leave(String.valueOf(nextLeaveId++), viewer, type, from, to, reason,
            request.field("is_emergency").equals("1"), now());
        leave.log.add(new String[] {"Submitted", "", now(), viewer.fullName()});
        leaves.put(leave.id, leave);
        return Xml.tag("message", "Leave request submitted.") + Xml.tag("requestcreatedid", leave.id);
    }

    private String decideLeave(StubAccount viewer, StubRequest request, String type) {
        Leave leave = visibleLeave(viewer, request.field("item"));
        if (leave == null) {
            return "That leave request was not found.";
        }
        if (!canManage(viewer, leave)) {
            return "Only a supervisor can decide on another staff member's pending leave request.";
        }
        boolean approve = type.equals("ApproveLeaveRequest");
        leave.status = approve ? "Approved" : "Rejected";
        leave.approverComment = request.field("comment").trim();
        leave.decidedBy = viewer.fullName();
        leave.decidedOn = now();
        leave.log.add(new String[] {leave.status, leave.approverComment, now(), viewer.fullName()});
        return "Leave request " + leave.status.toLowerCase(Locale.ROOT) + ".";
    }

    /** The multipart doctor's note of postLeaveDoctorNote: fields item and type, file doctornote. */
    private String leaveUpload(StubRequest request) {
        StubAccount viewer = request.account();
        if (viewer == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        if (!request.field("type").equals("UploadLeaveAttachment")) {
            return Xml.tag("message", "The upload service has no " + request.field("type") + " action.");
        }
        Leave leave = visibleLeave(viewer, request.field("item"));
        if (leave == null) {
            return Xml.tag("message", "That leave request was not found.");
        }
        if (leave.staff != viewer) {
            return Xml.tag("message", "Only " + leave.staff.fullName() + " can add a doctor's note to this request.");
        }
        byte[] file = request.file("doctornote");
        if (file == null || file.length == 0 || request.fileName("doctornote").isBlank()) {
            return Xml.tag("message", "Choose a file to upload.");
        }
        attach(leave, "Doctor's note", request.fileName("doctornote"), now(), file);
        leave.log.add(new String[] {"Doctor's note uploaded", request.fileName("doctornote"), now(), viewer.fullName()});
        return Xml.tag("message", "Doctor's note uploaded.");
    }

    private byte[] attachmentFile(StubRequest request) {
        String[] parts = request.path().substring(ATTACHMENT_ROOT.length()).split("/", 2);
        Leave leave = leaves.get(parts[0]);
        return leave == null || parts.length < 2 ? null : leave.files.get(parts[1]);
    }

    private void attach(Leave leave, String type, String name, String date, byte[] bytes) {
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        leave.attachments.add(new String[] {type, safeName, ATTACHMENT_ROOT + leave.id + "/" + safeName, date});
        leave.files.put(safeName, bytes);
    }

    private String dashboardXml(StubAccount viewer) {
        List<Leave> mine = new ArrayList<>();
        List<Leave> pending = new ArrayList<>();
        for (Leave leave : leaves.values()) {
            if (leave.staff == viewer) {
                mine.add(leave);
            } else if (canManage(viewer, leave)) {
                pending.add(leave);
            }
        }
        return Xml.tag("canapprove", isApprover(viewer) ? 1 : 0)
            + Xml.list("typeids", leaveTypes.keySet(), "|")
            + Xml.list("typenames", leaveTypes.values().stream().map(type -> type.get("name")).toList(), "|")
            + requestLists("my", mine)
            + requestLists("pending", pending);
    }

    private String requestLists(String prefix, List<Leave> requests) {
        Map<String, Function<Leave, Object>> columns = new LinkedHashMap<>();
        columns.put("ids", leave -> leave.id);
        columns.put("employees", leave -> leave.staff.fullName());
        columns.put("employeeaccesses", leave -> leave.staff.access());
        columns.put("types", leave -> leave.type.get("name"));
        columns.put("froms", leave -> leave.from.format(STAMP));
        columns.put("tos", leave -> leave.to.format(STAMP));
        columns.put("emergency", leave -> leave.emergency ? 1 : 0);
        columns.put("statuses", leave -> leave.status);
        columns.put("submitted", leave -> leave.submitted);
        columns.put("doctorsnote", leave -> leave.attachments.isEmpty() ? 0 : 1);
        StringBuilder xml = new StringBuilder();
        columns.forEach((name, column) -> xml.append(Xml.list(prefix + name, requests.stream().map(column).toList(), "|")));
        return xml.toString();
    }

    private String detailXml(StubAccount viewer, Leave leave) {
        boolean approved = leave.status.equals("Approved");
        boolean rejected = leave.status.equals("Rejected");
        return Xml.tag("requestid", leave.id)
            + Xml.tag("employee", leave.staff.fullName())
            + Xml.tag("employeeaccess", leave.staff.access())
            + Xml.tag("statustext", leave.status)
            + Xml.tag("leavetype", leave.type.get("name"))
            + Xml.tag("fromdatetime", leave.from.format(STAMP))
            + Xml.tag("todatetime", leave.to.format(STAMP))
            + Xml.tag("submittedon", leave.submitted)
            + Xml.tag("reason", leave.reason)
            + Xml.tag("employeecomment", "")
            + Xml.tag("approvercomment", leave.approverComment)
            + Xml.tag("approvedby", approved ? leave.decidedBy : "")
            + Xml.tag("approvedon", approved ? leave.decidedOn : "")
            + Xml.tag("rejectedby", rejected ? leave.decidedBy : "")
            + Xml.tag("rejectedon", rejected ? leave.decidedOn : "")
            + Xml.tag("cancelledon", "")
            + Xml.tag("totalhours", new DecimalFormat("0.##").format(Duration.between(leave.from, leave.to).toMinutes() / 60.0))
            + Xml.tag("isemergency", leave.emergency ? 1 : 0)
            + Xml.tag("doctorsnoterequired", leave.type.getOrDefault("note", "0"))
            + Xml.tag("doctorsnoteuploaded", leave.attachments.isEmpty() ? 0 : 1)
            + Xml.tag("canmanagerequest", canManage(viewer, leave) ? 1 : 0)
            + Xml.list("attachmenttypes", leave.attachments.stream().map(item -> item[0]).toList(), "|")
            + Xml.list("attachmentnames", leave.attachments.stream().map(item -> item[1]).toList(), "|")
            + Xml.list("attachmentpaths", leave.attachments.stream().map(item -> item[2]).toList(), "|")
            + Xml.list("attachmentdates", leave.attachments.stream().map(item -> item[3]).toList(), "|")
            + Xml.list("logactions", leave.log.stream().map(item -> item[0]).toList(), "|")
            + Xml.list("lognotes", leave.log.stream().map(item -> item[1]).toList(), "|")
            + Xml.list("logdates", leave.log.stream().map(item -> item[2]).toList(), "|")
            + Xml.list("logauthors", leave.log.stream().map(item -> item[3]).toList(), "|")
            + Xml.tag("message", "");
    }

    private void seedLeave(StubAccount staff, Map<String, String> record) {
        Leave leave = new Leave(record.get("id"), staff, leaveTypes.get(record.get("type")),
            LocalDateTime.parse(record.get("from"), STAMP), LocalDateTime.parse(record.get("to"), STAMP),
            record.get("reason"), record.getOrDefault("emergency", "0").equals("1"), record.get("submitted"));
        leave.log.add(new String[] {"Submitted", "", leave.submitted, staff.fullName()});
        leave.status = record.getOrDefault("status", "Pending");
        if (record.containsKey("approver")) {
            leave.decidedBy = server.account(record.get("approver")).fullName();
            leave.decidedOn = leave.submitted;
            leave.approverComment = record.getOrDefault("comment", "");
            leave.log.add(new String[] {leave.status, leave.approverComment, leave.decidedOn, leave.decidedBy});
        }
        leaves.put(leave.id, leave);
    }

    /** The request when the viewer may see it: their own, or any when they approve leave. */
    private Leave visibleLeave(StubAccount viewer, String id) {
        Leave leave = leaves.get(id.trim());
        return leave != null && (leave.staff == viewer || isApprover(viewer)) ? leave : null;
    }

    private static boolean canManage(StubAccount viewer, Leave leave) {
        return isApprover(viewer) && leave.staff != viewer && leave.status.equals("Pending");
    }

    // ---- shared ----

    /** The staff member a request is about: the viewer when teacherid is blank. */
    private StubAccount staffOf(StubAccount viewer, String teacherId) {
        return teacherId.isBlank() ? viewer : staffMembers.get(teacherId.trim());
    }

    private static boolean isApprover(StubAccount account) {
        return APPROVERS.contains(account.access().toLowerCase(Locale.ROOT));
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }
}
