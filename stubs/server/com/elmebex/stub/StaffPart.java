package com.elmebex.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stands in for the ElmeBex server's staff services: "staff" (SearchStaff, GetStaffEdit,
 * SaveStaffEdit), the GetStaffCampusChat type of "guardianchat" (the room id a staff member's chat
 * opens; the chat part serves the room), "payroll" (GetPayrollList, GetPaystub), "expense"
 * (GetExpenses, SetExpense, ApproveExpense, CancelExpense), "expenseupload" (a receipt, multipart)
 * and the getfile types "employment" and "expenses". State is seeded from stubs/seed/staff.txt.
 */
final class StaffPart {
    private static final Set<String> SUPERVISORS = Set.of("operator", "supervisor", "office", "director");
    /** The staff edit fields the app saves (request field -> stored tag). */
    private static final Map<String, String> SAVED_FIELDS = new LinkedHashMap<>();

    static {
        String[] pairs = {
            "fname", "fname", "lname", "lname", "hphone", "hphone", "cphone", "cphone", "add1", "add1",
            "city", "city", "province", "province", "pcode", "pcode", "infant_log_ind", "infantlog",
            "toddler_log_ind", "toddlerlog", "preschool_log_ind", "preschoollog", "kinder_log_ind", "kinderlog",
            "edit_eval_ind", "editeval", "edit_appt_ind", "editappt", "family_chat_text_ind", "familymessageenabled",
            "must_timein", "musttimein", "must_timein_notify", "musttimeinnotify", "must_timeout", "musttimeout",
            "must_timeout_notify", "musttimeoutnotify", "groups", "groups",
        };
        for (int index = 0; index < pairs.length; index += 2) {
            SAVED_FIELDS.put(pairs[index], pairs[index + 1]);
        }
    }

    /** One expense; its receipts keep their bytes under their file names. */
    static final class Expense {
        final String id;
        final String staffId;
        final Map<String, String> vendor;
        final LocalDate date;
        final String invoice;
        final BigDecimal amount;
        final String reason;
        final boolean reimbursable;
        String status;
        final Map<String, byte[]> receipts = new LinkedHashMap<>();

        Expense(String id, String staffId, Map<String, String> vendor, LocalDate date, String invoice,
                BigDecimal amount, String reason, boolean reimbursable, String status) {
            this.id = id;
            this.staffId = staffId;
            this.vendor = vendor;
            this.date = date;
            this.invoice = invoice;
            this.amount = amount;
            this.reason = reason;
            this.reimbursable = reimbursable;
            this.status = status;
        }
    }

    private final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> staff = new LinkedHashMap<>();
    private final List<Map<String, String>> documents = new ArrayList<>();
    private final List<Map<String, String>> stubs = new ArrayList<>();
    private final Map<String, Map<String, String>> vendors = new LinkedHashMap<>();
    private final Map<String, Expense> expenses = new LinkedHashMap<>();
    private Map<String, String> employer = Map.of();
    private int nextExpenseId = 900;

    StaffPart(StubServer server) {
        for (Map<String, String> record : Seed.read("staff")) {
            switch (record.getOrDefault("kind", "")) {
                case "group" -> groups.put(record.get("id"), record);
                case "staff" -> staff.put(record.get("teacherid"), new LinkedHashMap<>(record));
                case "document" -> documents.add(record);
                case "employer" -> employer = record;
                case "stub" -> stubs.add(record);
                case "vendor" -> vendors.put(record.get("id"), record);
                case "expense" -> {
                    Expense expense = new Expense(record.get("id"), record.get("staff"), vendors.get(record.get("vendor")),
                        YearMonth.now().plusMonths(Integer.parseInt(record.get("month"))).atDay(Integer.parseInt(record.get("day"))),
                        record.get("invoice"), new BigDecimal(record.get("amount")), record.get("reason"),
                        "1".equals(record.get("reimb")), record.get("status"));
                    for (String file : Seed.list(record.get("receipts"))) {
                        expense.receipts.put(file, fileBytes(file));
                    }
                    expenses.put(expense.id, expense);
                }
                default -> throw new IllegalArgumentException("Unknown staff seed record " + record);
            }
        }
        server.handle("staff", signedIn(this::staffService));
        server.handle("guardianchat", "GetStaffCampusChat", signedIn(this::campusChat));
        server.handle("payroll", signedIn(this::payroll));
        server.handle("expense", signedIn(this::expense));
        server.handle("expenseupload", signedIn(this::receiptUpload));
        server.download("employment", this::employmentFile);
        server.download("expenses", this::receiptFile);
    }

    private interface AccountHandler {
        String answer(StubAccount viewer, StubRequest request) throws Exception;
    }

    private static StubHandler signedIn(AccountHandler handler) {
        return request -> {
            StubAccount viewer = request.account();
            return viewer == null ? Xml.tag("message", "Please sign in again.") : handler.answer(viewer, request);
        };
    }

    private static boolean isSupervisor(StubAccount account) {
        return SUPERVISORS.contains(account.access().toLowerCase(Locale.ROOT));
    }

    /**
     * The staff member a request names (blank: the viewer), or null with the reason in message[0]
     * when it is unknown or belongs to someone only a supervisor may see.
     */
    private Map<String, String> target(StubAccount viewer, String teacherId, String what, String[] message) {
        String id = teacherId.isBlank() ? viewer.userId() : teacherId.trim();
        Map<String, String> person = staff.get(id);
        if (person == null) {
            message[0] = "That staff member was not found.";
        } else if (!id.equals(viewer.userId()) && !isSupervisor(viewer)) {
            message[0] = "Only a supervisor can open another staff member's " + what + ".";
            person = null;
        }
        return person;
    }

    static String fullName(Map<String, String> person) {
        return (person.get("fname") + " " + person.get("lname")).trim();
    }

    // ---- staff ----

    private String staffService(StubAccount viewer, StubRequest request) {
        String[] message = {""};
        return switch (request.field("type")) {
            case "SearchStaff" -> search(viewer, request);
            case "GetStaffEdit" -> {
                Map<String, String> person = target(viewer, request.field("teacherid"), "profile", message);
                yield person == null ? Xml.tag("message", message[0]) : editXml(person, "");
            }
            case "SaveStaffEdit" -> {
                Map<String, String> person = target(viewer, request.field("teacherid"), "profile", message);
                yield person == null ? Xml.tag("message", message[0]) : save(viewer, person, request);
            }
            default -> Xml.tag("message", "The staff service has no " + request.field("type") + " action.");
        };
    }

    private String search(StubAccount viewer, StubRequest request) {
        if (!isSupervisor(viewer)) {
            return Xml.tag("message", "Only a supervisor can search the staff directory.");
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> person : staff.values()) {
            if (matches(person.get("fname"), request.field("teacher"))
                && matches(person.get("lname"), request.field("teacherl"))
                && matches(person.get("email"), request.field("teachere"))) {
                found.add(person);
            }
        }
        return Xml.list("staffids", column(found, person -> person.get("teacherid")), "|")
            + Xml.list("staffnames", column(found, StaffPart::fullName), "|")
            + Xml.list("staffroles", column(found, person -> person.get("role")), "|")
            + Xml.list("staffemails", column(found, person -> person.get("email")), "|")
            + Xml.tag("message", found.isEmpty() ? "No staff member matches that search." : "");
    }

    private static boolean matches(String value, String wanted) {
        return value.toLowerCase(Locale.ROOT).contains(wanted.trim().toLowerCase(Locale.ROOT));
    }

    private static <T> List<String> column(List<T> rows, Function<T, String> value) {
        List<String> values = new ArrayList<>();
        for (T row : rows) {
            values.add(value.apply(row));
        }
        return values;
    }

    private String editXml(Map<String, String> person, String message) {
        StringBuilder xml = new StringBuilder();
        for (String tag : List.of("teacherid", "fname", "lname", "email", "hphone", "cphone", "add1", "city", "province",
            "pcode", "iden", "sinmasked", "infantlog", "toddlerlog", "preschoollog", "kinderlog", "editeval", "editappt",
            "familymessageenabled", "musttimein", "musttimeinnotify", "musttimeout", "musttimeoutnotify")) {
            xml.append(Xml.tag(tag, person.get(tag)));
        }
        List<Map<String, String>> own = new ArrayList<>();
        for (Map<String, String> document : documents) {
            if (document.get("staff").equals(person.get("teacherid"))) {
                own.add(document);
            }
        }
        List<Map<String, String>> groupList = new ArrayList<>(groups.values());
        return xml.append(Xml.tag("selectedgroupids", person.get("groups")))
            .append(Xml.list("groupids", column(groupList, group -> group.get("id")), "|"))
            .append(Xml.list("groupnames", column(groupList, group -> group.get("name")), "|"))
            .append(Xml.list("docids", column(own, document -> document.get("id")), "|"))
            .append(Xml.list("doctypes", column(own, document -> document.get("type")), "|"))
            .append(Xml.list("docnames", column(own, document -> document.get("name")), "|"))
            .append(Xml.list("docfiles", column(own, document -> document.get("file")), "|"))
            .append(Xml.list("docexpiries", column(own, document -> document.get("expiry")), "|"))
            .append(Xml.tag("message", message))
            .toString();
    }

    private String save(StubAccount viewer, Map<String, String> person, StubRequest request) {
        if (!isSupervisor(viewer)) {
            return Xml.tag("message", "Only a supervisor can change a staff profile.");
        }
        if (request.field("fname").isBlank() || request.field("lname").isBlank()) {
            return Xml.tag("message", "A first and a last name are required.");
        }
        for (String id : Seed.list(request.field("groups"))) {
            if (!groups.containsKey(id)) {
                return Xml.tag("message", "Group " + id + " does not exist.");
            }
        }
        for (Map.Entry<String, String> field : SAVED_FIELDS.entrySet()) {
            person.put(field.getValue(), request.field(field.getKey()).trim());
        }
        return editXml(person, "Staff profile saved.");
    }

    private String campusChat(StubAccount viewer, StubRequest request) {
        String[] message = {""};
        Map<String, String> person = target(viewer, request.field("teacherid"), "chat", message);
        if (person != null && person.get("chatroom").isBlank()) {
            message[0] = fullName(person) + " has no campus chat room yet.";
        }
        String room = person == null || person.get("chatroom").isBlank() ? "0" : person.get("chatroom");
        return Xml.tag("staffchatroomid", room) + Xml.tag("message", message[0]);
    }

    private byte[] employmentFile(StubRequest request) {
        StubAccount viewer = request.account();
        String teacher = request.field("teacher");
        if (viewer == null || (!teacher.equals(viewer.userId()) && !isSupervisor(viewer))) {
            return null;
        }
        for (Map<String, String> document : documents) {
            if (document.get("staff").equals(teacher) && document.get("file").equals(request.field("file"))) {
                return fileBytes(document.get("file"));
            }
        }
        return null;
    }

    /** Stand-in file contents: a PDF or JPEG header the content type is read from, then the name. */
    private static byte[] fileBytes(String fileName) {
        String head = fileName.toLowerCase(Locale.ROOT).endsWith(".pdf") ? "%PDF-1.4\n% " : "\u00ff\u00d8\u00ff\u00e0 ";
        return (head + fileName + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- payroll ----

    private String payroll(StubAccount viewer, StubRequest request) {
        String[] message = {""};
        Map<String, String> person = target(viewer, request.field("teacherid"), "pay stubs", message);
        if (person == null) {
            return Xml.tag("message", message[0]);
        }
        List<Map<String, String>> own = new ArrayList<>();
        for (Map<String, String> stub : stubs) {
            if (stub.get("staff").equals(person.get("teacherid"))) {
                own.add(stub);
            }
        }
        switch (request.field("type")) {
            case "GetPayrollList" -> {
                return Xml.tag("teacher", fullName(person))
                    + Xml.list("stubids", column(own, stub -> stub.get("id")), "|")
                    + Xml.list("stubmonths", column(own, stub -> stub.get("month")), "|")
                    + Xml.list("stubearnings", column(own, stub -> money(earnings(stub))), "|")
                    + Xml.list("stubpaymodes", column(own, stub -> stub.get("paymode")), "|")
                    + Xml.list("stubpaystatuses", column(own, stub -> stub.get("status")), "|")
                    + Xml.tag("message", own.isEmpty() ? "No pay stubs yet." : "");
            }
            case "GetPaystub" -> {
                for (Map<String, String> stub : own) {
                    if (stub.get("id").equals(request.field("advice"))) {
                        return stubXml(person, stub, own);
                    }
                }
                return Xml.tag("message", "That pay stub was not found.");
            }
            default -> {
                return Xml.tag("message", "The payroll service has no " + request.field("type") + " action.");
            }
        }
    }

    private String stubXml(Map<String, String> person, Map<String, String> stub, List<Map<String, String>> own) {
        List<String> lines = new ArrayList<>();
        for (String line : stub.get("lines").split(";")) {
            String[] parts = line.split(":");
            BigDecimal hours = new BigDecimal(parts[1]);
            BigDecimal rate = new BigDecimal(parts[2]);
            // The order the app reads: rate | earnings | hours | description.
            lines.add(money(rate) + "|" + money(hours.multiply(rate)) + "|" + parts[1] + "|" + parts[0]);
        }
        BigDecimal income = earnings(stub);
        BigDecimal deductions = BigDecimal.ZERO;
        StringBuilder xml = new StringBuilder();
        for (String kind : List.of("federal", "provincial", "cpp", "ei")) {
            BigDecimal current = new BigDecimal(stub.get(kind));
            deductions = deductions.add(current);
            // Year to date: this year's stubs up to this one, voided ones left out.
            BigDecimal yearToDate = BigDecimal.ZERO;
            for (Map<String, String> other : own) {
                if (other.get("begin").startsWith(stub.get("begin").substring(0, 4))
                    && other.get("begin").compareTo(stub.get("begin")) <= 0 && !"1".equals(other.get("voided"))) {
                    yearToDate = yearToDate.add(new BigDecimal(other.get(kind)));
                }
            }
            xml.append(Xml.tag("current" + kind, money(current))).append(Xml.tag("ytd" + kind, money(yearToDate)));
        }
        return xml.append(Xml.tag("advice", stub.get("id")))
            .append(Xml.tag("teacher", fullName(person)))
            .append(Xml.tag("employername", employer.get("name")))
            .append(Xml.tag("employerstreet", employer.get("street")))
            .append(Xml.tag("employercity", employer.get("city")))
            .append(Xml.tag("employerprovince", employer.get("province")))
            .append(Xml.tag("paybegin", stub.get("begin")))
            .append(Xml.tag("payend", stub.get("end")))
            .append(Xml.tag("scheduledate", stub.get("paydate")))
            .append(Xml.tag("frequency", stub.get("frequency")))
            .append(Xml.tag("employeestreet", person.get("add1")))
            .append(Xml.tag("employeecity", person.get("city")))
            .append(Xml.tag("employeeprovince", person.get("province")))
            .append(Xml.tag("employeepostal", person.get("pcode")))
            .append(Xml.tag("employeeid", person.get("iden")))
            .append(Xml.tag("sin", person.get("sinmasked")))
            .append(Xml.tag("paytype", stub.get("paytype")))
            .append(Xml.tag("voided", stub.get("voided")))
            .append(Xml.tag("paydetails", String.join("|||", lines)))
            .append(Xml.tag("income", money(income)))
            .append(Xml.tag("totalincome", money(income)))
            .append(Xml.tag("totaldeductions", money(deductions)))
            .append(Xml.tag("netpay", money(income.subtract(deductions))))
            .append(Xml.tag("totalpay", money(income)))
            .append(Xml.tag("footnote", stub.get("footnote")))
            .toString();
    }

    private static BigDecimal earnings(Map<String, String> stub) {
        BigDecimal total = BigDecimal.ZERO;
        for (String line : stub.get("lines").split(";")) {
            String[] parts = line.split(":");
            total = total.add(new BigDecimal(parts[1]).multiply(new BigDecimal(parts[2])));
        }
        return total;
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- expenses ----

    private String expense(StubAccount viewer, StubRequest request) {
        int offset;
        try {
            offset = Integer.parseInt(request.field("month"));
        } catch (NumberFormatException badMonth) {
            return Xml.tag("message", "That month is not known.");
        }
        String type = request.field("type");
        if (type.equals("SetExpense")) {
            return saveExpense(viewer, request);
        }
        String[] message = {""};
        Map<String, String> person = target(viewer, request.field("teacherid"), "expenses", message);
        if (person == null) {
            return Xml.tag("message", message[0]);
        }
        return switch (type) {
            case "GetExpenses" -> expensesXml(viewer, person, YearMonth.now().plusMonths(offset), "");
            case "ApproveExpense", "CancelExpense" -> Xml.tag("message", decide(viewer, person, request.field("item"), type));
            default -> Xml.tag("message", "The expense service has no " + type + " action.");
        };
    }

    private String expensesXml(StubAccount viewer, Map<String, String> person, YearMonth month, String message) {
        List<Expense> shown = new ArrayList<>();
        for (Expense expense : expenses.values()) {
            if (expense.staffId.equals(person.get("teacherid")) && YearMonth.from(expense.date).equals(month)) {
                shown.add(expense);
            }
        }
        boolean own = person.get("teacherid").equals(viewer.userId());
        List<Map<String, String>> vendorList = new ArrayList<>(vendors.values());
        return Xml.tag("teacherid", person.get("teacherid"))
            + Xml.tag("teacher", fullName(person))
            + Xml.tag("monthlabel", month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear())
            + Xml.tag("canmanageexpense", own ? "1" : "0")
            + Xml.list("vendorids", column(vendorList, vendor -> vendor.get("id")), "|")
            + Xml.list("vendornames", column(vendorList, vendor -> vendor.get("name")), "|")
            + Xml.list("expenseids", column(shown, expense -> expense.id), "|")
            + Xml.list("expensedates", column(shown, expense -> expense.date.toString()), "|")
            + Xml.list("expensevendors", column(shown, expense -> expense.vendor.get("name")), "|")
            + Xml.list("expenseinvoices", column(shown, expense -> expense.invoice), "|")
            + Xml.list("expenseamounts", column(shown, expense -> money(expense.amount)), "|")
            + Xml.list("expensereimb", column(shown, expense -> expense.reimbursable ? "1" : "0"), "|")
            + Xml.list("expensestatuses", column(shown, expense -> expense.status), "|")
            + Xml.list("expensereceipts", column(shown, expense -> String.join("~", expense.receipts.keySet())), "|")
            + Xml.list("expensecanapprove", column(shown, expense -> canApprove(viewer, expense) ? "1" : "0"), "|")
            + Xml.list("expensecancancel", column(shown, expense -> canCancel(viewer, expense) ? "1" : "0"), "|")
            + Xml.tag("message", message);
    }

    private static boolean canApprove(StubAccount viewer, Expense expense) {
        return expense.status.equals("Pending") && isSupervisor(viewer) && !expense.staffId.equals(viewer.userId());
    }

    private static boolean canCancel(StubAccount viewer, Expense expense) {
        return expense.status.equals("Pending") && (expense.staffId.equals(viewer.userId()) || isSupervisor(viewer));
    }

    private String saveExpense(StubAccount viewer, StubRequest request) {
        if (!staff.containsKey(viewer.userId())) {
            return Xml.tag("message", "Only staff members can enter expenses.");
        }
        Map<String, String> vendor = vendors.get(request.field("vendor"));
        if (vendor == null) {
            return Xml.tag("message", "Choose a vendor for this expense.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.field("amount").trim());
        } catch (NumberFormatException badAmount) {
            return Xml.tag("message", "Enter the amount as a number, e.g. 12.50.");
        }
        if (amount.signum() <= 0) {
            return Xml.tag("message", "The amount must be more than zero.");
        }
        LocalDate date;
        try {
            date = LocalDate.parse(request.field("expense_date").trim());
            for (String other : List.of("expense_date2", "due_date")) {
                if (!request.field(other).isBlank()) {
                    LocalDate.parse(request.field(other).trim());
                }
            }
        } catch (DateTimeParseException badDate) {
            return Xml.tag("message", "Enter the dates as YYYY-MM-DD.");
        }
        Expense expense = new Expense(String.valueOf(nextExpenseId++), viewer.userId(), vendor, date,
            request.field("invoice").trim(), amount, request.field("reason").trim(),
            "1".equals(request.field("requires_reimb")), "Pending");
        expenses.put(expense.id, expense);
        return Xml.tag("message", "Expense saved.") + Xml.tag("expenseid", expense.id);
    }

    private String decide(StubAccount viewer, Map<String, String> person, String item, String type) {
        Expense expense = expenses.get(item);
        if (expense == null || !expense.staffId.equals(person.get("teacherid"))) {
            return "That expense was not found.";
        }
        boolean approve = type.equals("ApproveExpense");
        if (approve ? !canApprove(viewer, expense) : !canCancel(viewer, expense)) {
            return "This expense is " + expense.status.toLowerCase(Locale.ROOT) + " and cannot be "
                + (approve ? "approved" : "cancelled") + " by you.";
        }
        expense.status = approve ? "Approved" : "Cancelled";
        return approve ? "Expense approved." : "Expense cancelled.";
    }

    private String receiptUpload(StubAccount viewer, StubRequest request) {
        Expense expense = expenses.get(request.field("item"));
        if (expense == null || (!expense.staffId.equals(viewer.userId()) && !isSupervisor(viewer))) {
            return Xml.tag("message", "That expense was not found.");
        }
        byte[] bytes = request.file("receipt");
        if (bytes == null || bytes.length == 0) {
            return Xml.tag("message", "No receipt file was received.");
        }
        String name = request.fileName("receipt").replaceAll(".*[/\\\\]", "");
        expense.receipts.put(name.isBlank() ? "receipt-" + expense.id : name, bytes);
        return Xml.tag("message", "Receipt uploaded.");
    }

    private byte[] receiptFile(StubRequest request) {
        StubAccount viewer = request.account();
        Expense expense = expenses.get(request.field("extra").replaceFirst("^_", ""));
        if (viewer == null || expense == null || !expense.staffId.equals(request.field("teacher"))
            || (!expense.staffId.equals(viewer.userId()) && !isSupervisor(viewer))) {
            return null;
        }
        return expense.receipts.get(request.field("file"));
    }
}
