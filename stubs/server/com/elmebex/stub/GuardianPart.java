package com.elmebex.stub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stands in for the ElmeBex server's guardian services: "students" (AttendanceHistory), "message"
 * (daily logs, one per item), "request" (child request), "pay" (queue a payment, PendingFees),
 * "cur" (Curr, Curt, Register), "doc" (GetDocs) with its "documents" downloads, and "survey"
 * (GetSurvey, SetSurvey). State is seeded from stubs/seed/guardian.txt and keyed by kid id; the
 * app names a child by its position in the account's kids (attendance history one-based, the
 * rest as is) and a curriculum by its one-based position in the account's curricula.
 */
final class GuardianPart {
    private static final int HISTORY_PAGE = 20;

    /** One pending fee of a child; paid grows with queued payments. */
    static final class Fee {
        final String kid;
        final String curriculum;
        final String program;
        final String fee;
        final BigDecimal due;
        BigDecimal paid;

        Fee(String kid, String curriculum, String program, String fee, BigDecimal due, BigDecimal paid) {
            this.kid = kid;
            this.curriculum = curriculum;
            this.program = program;
            this.fee = fee;
            this.due = due;
            this.paid = paid;
        }

        BigDecimal balance() {
            return due.subtract(paid);
        }
    }

    private final List<Map<String, String>> attendance = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Map<String, String> pickups = new HashMap<>();
    private final List<Fee> fees = new ArrayList<>();
    private final List<Map<String, String>> programs = new ArrayList<>();
    private final List<Map<String, String>> documents = new ArrayList<>();
    private final List<String> questions = new ArrayList<>();
    private final Set<String> childRequests = new HashSet<>();
    private final Set<String> registrations = new HashSet<>();
    private final Set<String> answeredSurveys = new HashSet<>();

    GuardianPart(StubServer server) {
        for (Map<String, String> record : Seed.read("guardian")) {
            switch (record.getOrDefault("kind", "")) {
                case "attendance" -> attendance.add(record);
                case "log" -> logs.add(record);
                case "pickup" -> pickups.put(record.get("option"), record.get("ready"));
                case "fee" -> fees.add(new Fee(record.get("kid"), record.get("curriculum"), record.get("program"),
                    record.get("fee"), new BigDecimal(record.get("due")), new BigDecimal(record.get("paid"))));
                case "program" -> programs.add(record);
                case "document" -> documents.add(record);
                case "question" -> questions.add(record.get("text"));
                default -> throw new IllegalArgumentException("Unknown guardian seed record " + record);
            }
        }
        server.handle("students", request -> guardian(request, this::attendanceHistory));
        server.handle("message", request -> guardian(request, this::dailyLog));
        server.handle("request", request -> guardian(request, this::childRequest));
        server.handle("pay", request -> guardian(request, this::pay));
        server.handle("cur", request -> guardian(request, this::curriculum));
        server.handle("doc", request -> guardian(request, this::documentList));
        server.handle("survey", request -> guardian(request, this::survey));
        server.download("documents", this::documentFile);
    }

    /** Answers only a signed-in guardian; anyone else gets the server's message. */
    private static String guardian(StubRequest request, Function<StubRequest, String> answer) {
        StubAccount account = request.account();
        if (account == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        if (!account.access().equalsIgnoreCase("Guardian")) {
            return Xml.tag("message", "This page is for guardians.");
        }
        return answer.apply(request);
    }

    /** The kid id at that position of the account's kids, or null. */
    private static String kidAt(StubAccount account, String position, int base) {
        int index = parseInt(position) - base;
        List<String> ids = account.kidIds();
        return index >= 0 && index < ids.size() ? ids.get(index) : null;
    }

    private static String kidName(StubAccount account, String kid) {
        return account.kids().get(account.kidIds().indexOf(kid));
    }

    /** The account's curricula as the app lists them (blank and "- " entries left out). */
    private static List<String> curricula(StubAccount account) {
        return account.curricula().stream().filter(name -> !name.isBlank() && !name.startsWith("- ")).toList();
    }

    private static String curriculumAt(StubAccount account, String item) {
        int index = parseInt(item) - 1;
        List<String> names = curricula(account);
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    // ---- students, logs, child requests ----

    private String attendanceHistory(StubRequest request) {
        StubAccount account = request.account();
        if (!request.field("type").equals("AttendanceHistory")) {
            return Xml.tag("message", "The students service has no " + request.field("type") + " action.");
        }
        String kid = kidAt(account, request.field("kid"), 1);
        int page = parseInt(request.field("item"));
        if (kid == null || page < 1) {
            return Xml.tag("message", "That student is not on this account.");
        }
        List<Map<String, String>> days = attendance.stream().filter(day -> day.get("kid").equals(kid))
            .skip((long) (page - 1) * HISTORY_PAGE).limit(HISTORY_PAGE).toList();
        return Xml.tag("student", kidName(account, kid))
            + Xml.list("dates", days.stream().map(day -> day.get("date")).toList(), "|")
            + Xml.list("ins", days.stream().map(day -> day.get("in")).toList(), "|")
            + Xml.list("outs", days.stream().map(day -> day.get("out")).toList(), "|")
            + Xml.list("statuses", days.stream().map(day -> day.get("status")).toList(), "|")
            + Xml.list("groups", days.stream().map(day -> day.get("group")).toList(), "|");
    }

    private String dailyLog(StubRequest request) {
        StubAccount account = request.account();
        if (!request.field("type").equals("Log")) {
            return Xml.tag("message", "The message service has no " + request.field("type") + " action.");
        }
        List<Map<String, String>> own = logs.stream().filter(log -> account.kidIds().contains(log.get("kid"))).toList();
        int item = parseInt(request.field("item"));
        if (item < 1 || item > own.size()) {
            return Xml.tag("nomoremessages", "1");
        }
        Map<String, String> log = own.get(item - 1);
        StringBuilder xml = new StringBuilder(Xml.tag("student", kidName(account, log.get("kid"))));
        for (String tag : List.of("type", "date", "snack", "food", "activities", "nap", "wetdiaper", "poodiaper",
            "pottytraining", "healthcheck", "accidents", "incidents", "comments")) {
            xml.append(Xml.tag(tag, log.getOrDefault(tag, "")));
        }
        return xml.toString();
    }

    private String childRequest(StubRequest request) {
        StubAccount account = request.account();
        String kid = kidAt(account, request.field("item"), 0);
        String ready = pickups.get(request.field("option"));
        if (kid == null) {
            return Xml.tag("message", "That student is not on this account.");
        }
        if (ready == null) {
            return Xml.tag("message", "Choose what you are asking for.");
        }
        if (!childRequests.add(kid)) {
            return Xml.tag("message", "A request for " + kidName(account, kid) + " is already with the staff.");
        }
        return Xml.tag("message", "The staff will have " + kidName(account, kid) + " ready " + ready + ".");
    }

    // ---- payments and pending fees ----

    private String pay(StubRequest request) {
        StubAccount account = request.account();
        String kid = kidAt(account, request.field("kid"), 0);
        if (kid == null) {
            return Xml.tag("message", "That student is not on this account.");
        }
        if (request.field("type").equals("PendingFees")) {
            List<Fee> pending = fees.stream().filter(fee -> fee.kid.equals(kid) && fee.balance().signum() > 0).toList();
            return Xml.list("programs", pending.stream().map(fee -> fee.program).toList(), "|")
                + Xml.list("fees", pending.stream().map(fee -> fee.fee).toList(), "|")
                + Xml.list("due", pending.stream().map(fee -> fee.due.toPlainString()).toList(), "|")
                + Xml.list("paid", pending.stream().map(fee -> fee.paid.toPlainString()).toList(), "|")
                + Xml.list("balance", pending.stream().map(fee -> fee.balance().toPlainString()).toList(), "|");
        }
        String curriculum = curriculumAt(account, request.field("item"));
        if (curriculum == null) {
            return Xml.tag("message", "Choose a curriculum.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.field("amt").trim()).setScale(2);
        } catch (NumberFormatException | ArithmeticException badAmount) {
            return Xml.tag("message", "Enter the amount to pay, e.g. 150.00.");
        }
        String name = kidName(account, kid);
        Fee fee = fees.stream().filter(each -> each.kid.equals(kid) && each.curriculum.equals(curriculum)
            && each.balance().signum() > 0).findFirst().orElse(null);
        if (amount.signum() <= 0) {
            return Xml.tag("message", "Enter an amount greater than 0.00.");
        }
        if (fee == null) {
            return Xml.tag("message", name + " has no pending fees for " + curriculum + ".");
        }
        if (amount.compareTo(fee.balance()) > 0) {
            return Xml.tag("message", "The amount is more than the balance of " + fee.balance().toPlainString() + ".");
        }
        fee.paid = fee.paid.add(amount);
        return Xml.tag("message", "Payment of " + amount.toPlainString() + " queued for " + name + " (" + fee.program + ").");
    }

    // ---- registration ----

    private String curriculum(StubRequest request) {
        StubAccount account = request.account();
        String curriculum = curriculumAt(account, request.field("item"));
        if (curriculum == null) {
            return Xml.tag("message", "Choose a curriculum.");
        }
        List<Map<String, String>> offered = programs.stream().filter(program -> program.get("curriculum").equals(curriculum)).toList();
        String type = request.field("type");
        if (type.equals("Curr")) {
            return Xml.list("curr", offered.stream().map(program -> program.get("name")).toList(), ",");
        }
        int option = parseInt(request.field("option")) - 1;
        if (option < 0 || option >= offered.size()) {
            return Xml.tag("message", "Choose a program.");
        }
        Map<String, String> program = offered.get(option);
        List<String> classes = Seed.list(program.get("classes"));
        List<String[]> programFees = Seed.list(program.get("fees")).stream().map(fee -> fee.split(":")).toList();
        return switch (type) {
            case "Curt" -> Xml.list("curt", classes, ",")
                + Xml.list("curq", programFees.stream().map(fee -> fee[0] + " " + fee[1]).toList(), ",");
            case "Register" -> register(account, curriculum, program, classes, programFees, request);
            default -> Xml.tag("message", "The curriculum service has no " + type + " action.");
        };
    }

    private String register(StubAccount account, String curriculum, Map<String, String> program, List<String> classes,
                            List<String[]> programFees, StubRequest request) {
        String kid = kidAt(account, request.field("kid"), 0);
        if (kid == null) {
            return Xml.tag("message", "That student is not on this account.");
        }
        String[] classChoices = request.field("curt").split(":", -1);
        String[] feeChoices = request.field("curq").split(":", -1);
        if (classChoices.length != classes.size() || (!programFees.isEmpty() && feeChoices.length != programFees.size())) {
            return Xml.tag("message", "The choices do not match this program.");
        }
        List<String> chosen = new ArrayList<>();
        for (int index = 0; index < classes.size(); index++) {
            if (classChoices[index].equals("1")) {
                chosen.add(classes.get(index));
            }
        }
        if (chosen.isEmpty()) {
            return Xml.tag("message", "Choose at least one class.");
        }
        String name = kidName(account, kid);
        if (!registrations.add(kid + "|" + program.get("name"))) {
            return Xml.tag("message", name + " is already registered for " + program.get("name") + ".");
        }
        // Each chosen fee becomes a pending fee of the child, paid through the curriculum.
        for (int index = 0; index < programFees.size(); index++) {
            if (feeChoices[index].equals("1")) {
                fees.add(new Fee(kid, curriculum, program.get("name"), programFees.get(index)[0],
                    new BigDecimal(programFees.get(index)[1]), BigDecimal.ZERO.setScale(2)));
            }
        }
        return Xml.tag("message", name + " is registered for " + program.get("name") + ": " + String.join(", ", chosen) + ".");
    }

    // ---- documents and surveys ----

    private String documentList(StubRequest request) {
        if (!request.field("type").equals("GetDocs")) {
            return Xml.tag("message", "The document service has no " + request.field("type") + " action.");
        }
        return Xml.list("docs", documents.stream().map(doc -> doc.get("title")).toList(), "|")
            + Xml.list("ids", documents.stream().map(doc -> doc.get("id")).toList(), "|")
            + Xml.list("permit", documents.stream().map(doc -> doc.get("permit")).toList(), "|")
            + Xml.list("file", documents.stream().map(doc -> doc.get("file")).toList(), "|")
            + Xml.list("type", documents.stream().map(doc -> doc.get("type")).toList(), "|");
    }

    /** A permitted document's file for a signed-in guardian; null (404) otherwise. */
    private byte[] documentFile(StubRequest request) {
        StubAccount account = request.account();
        if (account == null || !account.access().equalsIgnoreCase("Guardian")) {
            return null;
        }
        return documents.stream()
            .filter(doc -> doc.get("id").equals(request.field("doc")) && doc.get("file").equals(request.field("file"))
                && doc.get("permit").equals("1"))
            .findFirst()
            .map(doc -> ("%PDF-1.4\n% " + doc.get("title") + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8))
            .orElse(null);
    }

    private String survey(StubRequest request) {
        String email = request.account().email();
        switch (request.field("type")) {
            case "GetSurvey" -> {
                // An answered survey is not asked again.
                return Xml.list("message", answeredSurveys.contains(email) ? List.of() : questions, "|");
            }
            case "SetSurvey" -> {
                if (answeredSurveys.contains(email)) {
                    return Xml.tag("message", "You already answered this survey.");
                }
                List<Integer> answers = new ArrayList<>();
                for (String answer : request.field("selected").split(",", -1)) {
                    answers.add(parseInt(answer));
                }
                if (answers.size() != questions.size() || answers.stream().anyMatch(answer -> answer < 1 || answer > 5)) {
                    return Xml.tag("message", "Please rate every question from 1 to 5.");
                }
                answeredSurveys.add(email);
                return Xml.tag("message", "Thank you for answering the survey.");
            }
            default -> {
                return Xml.tag("message", "The survey service has no " + request.field("type") + " action.");
            }
        }
    }
}
