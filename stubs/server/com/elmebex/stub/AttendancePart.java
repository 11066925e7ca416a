/*
 * Builds in-memory students, classrooms, enrollments, enrollment files and campus centres from
 * seed records, publishes each seeded campus's on-site counts to the server, then registers five
 * request handlers and stores itself in a weak map keyed by its server so tests can reach it
 * through of. Replies are fragments built with Xml.tag and Xml.list, or XHTML pages for the
 * signer. Attendance actions stamp an HH:mm time on the student's map and republish that campus's
 * count. Enrollment access runs in order: a code is generated, a matching code adds an
 * "account|number" key, and only keyed accounts get pending files or the signer pages; sending a
 * new code drops that account's key. The public instance accessors lock on the server object while
 * reading this shared state.
 */
package com.elmebex.stub;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Stands in for the ElmeBex server's attendance ("attendance": campus and classroom lists and the
 * check in / homework in / homework out / check out actions), enrollment access ("enrollment":
 * the parent's code, printed in place of the e-mail, its check and the files still to sign, plus
 * the signer pages "enrollmentsign" and "enrollmentFiles.html") and the door ("unlock": opens
 * within a campus's radius of its centre). Seeded from stubs/seed/attendance.txt.
 */
public final class AttendancePart {
    private static final Map<StubServer, AttendancePart> PARTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, String>> students = new ArrayList<>();
    private final Map<String, List<String>> classrooms = new HashMap<>();
    private final Map<String, Map<String, String>> enrollments = new LinkedHashMap<>();
    private final List<Map<String, String>> enrollmentFiles = new ArrayList<>();
    private final Map<String, Map<String, String>> centres = new HashMap<>();
    private final Map<String, Integer> staffOnSite = new HashMap<>();
    // Enrollment number -> the code last sent; "account|number" of every verified access.
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final List<String> unlocks = new ArrayList<>();

    AttendancePart(StubServer server) {
        this.server = server;
        for (Map<String, String> record : Seed.read("attendance")) {
            switch (record.getOrDefault("kind", "")) {
                case "student" -> students.add(new HashMap<>(record));
                case "classroom" -> classrooms.put(record.get("account").toLowerCase(Locale.ROOT), Seed.list(record.get("groups")));
                case "enrollment" -> enrollments.put(record.get("number").toUpperCase(Locale.ROOT), record);
                case "enrollmentfile" -> enrollmentFiles.add(new HashMap<>(record));
                case "centre" -> centres.put(record.get("campus"), record);
                default -> { }
            }
        }
        for (Map<String, String> campus : Seed.read("campuses")) {
            staffOnSite.put(campus.get("name"), Integer.parseInt(campus.getOrDefault("staffonsite", "0")));
        }
        // The home page's on-site counts follow the attendance records from the start.
        for (String campus : staffOnSite.keySet()) {
            publishOnSite(campus);
        }
        server.handle("attendance", this::attendance);
        server.handle("enrollment", this::enrollment);
        server.handle("enrollmentsign", this::signerPage);
        server.handle("enrollmentFiles.html", this::filesPage);
        server.handle("unlock", this::unlock);
        PARTS.put(server, this);
    }

    /** The attendance part of that server, for tests. */
    public static AttendancePart of(StubServer server) {
        return PARTS.get(server);
    }

    /** The code last "e-mailed" to the parent of that enrollment, "" when none. */
    public String enrollmentCode(String number) {
        synchronized (server) {
            return codes.getOrDefault(number.trim().toUpperCase(Locale.ROOT), "");
        }
    }

    /** One student's time of an action ("in", "homeworkin", "homeworkout", "out"), "" when not done. */
    public String studentTime(String studentId, String time) {
        synchronized (server) {
            Map<String, String> student = student(studentId);
            return student == null ? "" : student.getOrDefault(time, "");
        }
    }

    /** Whether that enrollment file is signed. */
    public boolean isSigned(String fileId) {
        synchronized (server) {
            return enrollmentFiles.stream().anyMatch(file -> file.get("id").equals(fileId) && file.containsKey("signed"));
        }
    }

    /** Every door unlock so far, as "e-mail|campus". */
    public List<String> unlocks() {
        synchronized (server) {
            return new ArrayList<>(unlocks);
        }
    }

    // ---- attendance ----

    private String attendance(StubRequest request) {
        StubAccount account = request.account();
        if (account == null) {
            return Xml.tag("message", "Please sign in to take attendance.");
        }
        boolean classroom = request.field("type").contains("Class");
        String access = account.access().toLowerCase(Locale.ROOT);
        if (access.equals("guardian") || access.isBlank()) {
            return Xml.tag("message", "Your account does not take attendance.");
        }
        List<String> groups = groupsOf(account, classroom);
        if (groups.isEmpty()) {
            return Xml.tag("message", classroom ? "No classroom is assigned to your account." : "This campus has no groups.");
        }
        String message = "";
        switch (request.field("type")) {
            case "SetAttendance", "SetClassAttendance" -> message = act(request, groups);
            case "GetAttendance", "GetClassAttendance" -> { }
            default -> {
                return Xml.tag("message", "Unknown attendance request \"" + request.field("type") + "\".");
            }
        }
        if (!message.isEmpty()) {
            return Xml.tag("message", message);
        }
        return snapshot(account, groups, request.field("group"), request.field("alpha"));
    }

    private List<String> groupsOf(StubAccount account, boolean classroom) {
        if (classroom) {
            return classrooms.getOrDefault(account.email().toLowerCase(Locale.ROOT), List.of());
        }
        Set<String> groups = new TreeSet<>();
        for (Map<String, String> student : students) {
            if (student.get("campus").equals(account.campus())) {
                groups.add(student.get("group"));
            }
        }
        return new ArrayList<>(groups);
    }

    private String snapshot(StubAccount account, List<String> groups, String group, String alpha) {
        String selected = groups.contains(group) ? group : "";
        String note = group.isBlank() || !selected.isEmpty() ? "" : "There is no group \"" + group + "\" here.";
        List<Integer> totals = new ArrayList<>();
        for (String name : groups) {
            totals.add((int) students.stream().filter(student -> inGroup(student, account, name)).count());
        }
        List<Map<String, String>> members = new ArrayList<>();
        Set<String> letters = new TreeSet<>();
        for (Map<String, String> student : students) {
            if (!selected.isEmpty() && inGroup(student, account, selected)) {
                members.add(student);
                letters.add(student.get("name").substring(0, 1).toUpperCase(Locale.ROOT));
            }
        }
        String letter = letters.contains(alpha) ? alpha : "";
        if (!letter.isEmpty()) {
            members.removeIf(student -> !student.get("name").toUpperCase(Locale.ROOT).startsWith(letter));
        }
        members.sort((left, right) -> left.get("name").compareTo(right.get("name")));
        return Xml.tag("studentsonsite", onSite(account.campus()))
            + Xml.tag("staffonsite", staffOnSite.getOrDefault(account.campus(), 0))
            + Xml.tag("currenttime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", Locale.CANADA)))
            + Xml.tag("selectedgroup", selected)
            + Xml.tag("selectedalpha", letter)
            + Xml.list("alphalist", letters, "|")
            + Xml.list("groupnames", groups, "|")
            + Xml.list("grouptotals", totals, "|")
            + column("studentids", members, student -> student.get("id"))
            + column("studentnames", members, student -> student.get("name"))
            + column("daytypes", members, student -> student.get("daytype"))
            + column("starttimes", members, student -> student.get("start"))
            + column("endtimes", members, student -> student.get("end"))
            + column("curriculumnames", members, student -> student.get("curriculum"))
            + column("groupids", members, student -> student.get("groupid"))
            + column("attendanceins", members, student -> student.get("in"))
            + column("homeworkins", members, student -> student.get("homeworkin"))
            + column("homeworkouts", members, student -> student.get("homeworkout"))
            + column("attendanceouts", members, student -> student.get("out"))
            + column("cancheckins", members, student -> flag(allowed(student, "checkin")))
            + column("canhomeworkins", members, student -> flag(allowed(student, "homeworkin")))
            + column("canhomeworkouts", members, student -> flag(allowed(student, "homeworkout")))
            + column("cancheckouts", members, student -> flag(allowed(student, "checkout")))
            + Xml.tag("message", note);
    }

    private String act(StubRequest request, List<String> groups) {
        StubAccount account = request.account();
        Map<String, String> student = student(request.field("student"));
        if (student == null || !student.get("campus").equals(account.campus()) || !groups.contains(student.get("group"))) {
            return "No student " + request.field("student") + " in your groups.";
        }
        if (!student.get("groupid").equals(request.field("groupid"))) {
            return student.get("name") + " is not in group " + request.field("groupid") + ".";
        }
        String action = request.field("action");
        // The time it sets, what the reply says was done, and what is refused when not allowed.
        String[] step = switch (action) {
            case "checkin" -> new String[] {"in", "checked in", "check in"};
            case "homeworkin" -> new String[] {"homeworkin", "went in to homework", "go in to homework"};
            case "homeworkout" -> new String[] {"homeworkout", "came out of homework", "come out of homework"};
            case "checkout" -> new String[] {"out", "checked out", "check out"};
            default -> null;
        };
        if (step == null) {
            return "Unknown attendance action \"" + action + "\".";
        }
        if (!allowed(student, action)) {
            return student.get("name") + " cannot " + step[2] + " now.";
        }
        String now = LocalTime.now().format(CLOCK);
        student.put(step[0], now);
        publishOnSite(account.campus());
        return student.get("name") + " " + step[1] + " at " + now + ".";
    }

    // What each action needs: arrived for homework and check out, back from homework to leave.
    private static boolean allowed(Map<String, String> student, String action) {
        boolean in = student.containsKey("in");
        boolean out = student.containsKey("out");
        boolean homeworkIn = student.containsKey("homeworkin");
        boolean homeworkOut = student.containsKey("homeworkout");
        return switch (action) {
            case "checkin" -> !in;
            case "homeworkin" -> in && !out && !homeworkIn;
            case "homeworkout" -> homeworkIn && !homeworkOut;
            case "checkout" -> in && !out && (!homeworkIn || homeworkOut);
            default -> false;
        };
    }

    private boolean inGroup(Map<String, String> student, StubAccount account, String group) {
        return student.get("campus").equals(account.campus()) && student.get("group").equals(group);
    }

    private int onSite(String campus) {
        return (int) students.stream()
            .filter(student -> student.get("campus").equals(campus) && student.containsKey("in") && !student.containsKey("out"))
            .count();
    }

    private void publishOnSite(String campus) {
        server.setOnSite(campus, onSite(campus), staffOnSite.getOrDefault(campus, 0));
    }

    private Map<String, String> student(String id) {
        return students.stream().filter(student -> student.get("id").equals(id)).findFirst().orElse(null);
    }

    private static String column(String tag, List<Map<String, String>> rows, Function<Map<String, String>, String> value) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String text = value.apply(row);
            values.add(text == null ? "" : text);
        }
        return Xml.list(tag, values, "|");
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // ---- enrollment access ----

    private String enrollment(StubRequest request) {
        StubAccount account = request.account();
        if (account == null) {
            return Xml.tag("message", "Please sign in to open an enrollment.");
        }
        String number = request.field("enrollment").trim().toUpperCase(Locale.ROOT);
        Map<String, String> enrollment = enrollments.get(number);
        if (number.isEmpty() || enrollment == null) {
            return Xml.tag("verified", "0") + Xml.tag("message", "No enrollment has the number \"" + number + "\".");
        }
        String key = account.email() + "|" + number;
        switch (request.field("type")) {
            case "StartEnrollmentAccess" -> {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(number, code);
                verified.remove(key);
                System.out.println("[stub e-mail] To " + enrollment.get("email") + ": your enrollment " + number
                    + " code is " + code);
                return access(enrollment, false, "A code was sent to " + mask(enrollment.get("email")) + ".");
            }
            case "VerifyEnrollmentAccess" -> {
                String code = codes.get(number);
                if (code == null) {
                    return access(enrollment, false, "Send the parent a code first.");
                }
                if (!code.equals(request.field("code").trim())) {
                    return access(enrollment, false, "That code does not match the one sent to the parent.");
                }
                verified.add(key);
                return access(enrollment, true, "Code verified. " + pendingCount(number));
            }
            case "GetEnrollmentFiles" -> {
                boolean open = verified.contains(key);
                return access(enrollment, open, open ? pendingCount(number) : "Verify the parent's code first.");
            }
            default -> {
                return Xml.tag("message", "Unknown enrollment request \"" + request.field("type") + "\".");
            }
        }
    }

    // The parent's address and the files only go out once the code is verified.
    private String access(Map<String, String> enrollment, boolean open, String message) {
        List<Map<String, String>> files = open ? pending(enrollment.get("number")) : List.of();
        return Xml.tag("enrollment", enrollment.get("number"))
            + Xml.tag("studentname", enrollment.get("student"))
            + Xml.tag("parentname", enrollment.get("parent"))
            + Xml.tag("parentemail", open ? enrollment.get("email") : "")
            + Xml.list("maskedemails", List.of(mask(enrollment.get("email"))), "|")
            + Xml.tag("stampinitials", enrollment.get("initials"))
            + Xml.tag("verified", open ? "1" : "0")
            + column("fileids", files, file -> file.get("id"))
            + column("filenames", files, file -> file.get("name"))
            + column("filetypes", files, file -> file.get("type"))
            + column("filepaths", files, file -> file.get("path"))
            + column("filemailboxids", files, file -> file.get("mailbox"))
            + column("recipientnames", files, file -> file.get("recipient"))
            + Xml.tag("message", message);
    }

    private List<Map<String, String>> pending(String number) {
        List<Map<String, String>> files = new ArrayList<>();
        for (Map<String, String> file : enrollmentFiles) {
            if (file.get("enrollment").equals(number) && !file.containsKey("signed")) {
                files.add(file);
            }
        }
        return files;
    }

    private String pendingCount(String number) {
        int count = pending(number).size();
        return count == 0 ? "Every file is signed." : count + (count == 1 ? " file" : " files") + " to sign.";
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "*".repeat(at - 1) + email.substring(at);
    }

    // The signer: a page showing the file with a Sign button; signing marks the file signed and
    // goes on to enrollmentFiles.html, where the app closes the signer. XHTML, since the stub
    // answers pages as XML.
    private String signerPage(StubRequest request) {
        StubAccount account = request.account();
        String number = request.field("enrollment").toUpperCase(Locale.ROOT);
        if (account == null || !verified.contains(account.email() + "|" + number)) {
            return page("Not available", "<p>Verify the parent's code first.</p>");
        }
        Map<String, String> file = pending(number).stream()
            .filter(candidate -> candidate.get("id").equals(request.field("file"))
                && candidate.get("mailbox").equals(request.field("mailbox")))
            .findFirst().orElse(null);
        if (file == null) {
            return page("Not available", "<p>This file is signed already or does not exist.</p>");
        }
        String credentials = "device=" + percent(request.query("device")) + "&amp;sess=" + percent(request.query("sess"));
        if (request.field("sign").equals("1")) {
            file.put("signed", request.field("initials"));
            String next = "enrollmentFiles.html?" + credentials + "&amp;enrollment=" + percent(number);
            return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"refresh\" content=\"0; url="
                + next + "\"/><title>Signed</title></head><body><p>" + escape(file.get("name"))
                + " is signed.</p><a href=\"" + next + "\">Back to the files</a></body></html>";
        }
        return page(file.get("name"), "<p>" + escape(file.get("name")) + " for " + escape(file.get("recipient")) + "</p>"
            + "<form method=\"get\" action=\"enrollmentsign-1-0-99A.html\">"
            + hidden("device", request.query("device")) + hidden("sess", request.query("sess"))
            + hidden("enrollment", number) + hidden("file", file.get("id")) + hidden("mailbox", file.get("mailbox"))
            + hidden("initials", request.field("initials")) + hidden("sign", "1")
            + "<button type=\"submit\">Sign as " + escape(request.field("initials")) + "</button></form>");
    }

    private String filesPage(StubRequest request) {
        StubAccount account = request.account();
        String number = request.field("enrollment").toUpperCase(Locale.ROOT);
        if (account == null || !verified.contains(account.email() + "|" + number)) {
            return page("Not available", "<p>Verify the parent's code first.</p>");
        }
        StringBuilder list = new StringBuilder("<p>" + escape(pendingCount(number)) + "</p><ul>");
        for (Map<String, String> file : pending(number)) {
            list.append("<li>").append(escape(file.get("name"))).append("</li>");
        }
        return page("Enrollment " + number, list.append("</ul>").toString());
    }

    private static String page(String title, String body) {
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + escape(title) + "</title></head><body><h1>"
            + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String percent(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    // ---- door ----

    private String unlock(StubRequest request) {
        StubAccount account = request.account();
        if (account == null) {
            return Xml.tag("message", "Please sign in to unlock the door.");
        }
        String access = account.access().toLowerCase(Locale.ROOT);
        if (access.equals("guardian") || access.equals("attendance")) {
            return Xml.tag("message", "Your account cannot unlock the door.");
        }
        Map<String, String> centre = centres.get(account.campus());
        if (centre == null) {
            return Xml.tag("message", account.campus() + " has no door to unlock.");
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(request.field("lat"));
            longitude = Double.parseDouble(request.field("long"));
        } catch (NumberFormatException missing) {
            return Xml.tag("message", "The device's location did not reach the server.");
        }
        double distance = metres(latitude, longitude, Double.parseDouble(centre.get("lat")), Double.parseDouble(centre.get("long")));
        int radius = Integer.parseInt(centre.get("radius"));
        if (distance > radius) {
            return Xml.tag("message", String.format(Locale.CANADA,
                "You are %.0f m from %s; the door unlocks within %d m.", distance, account.campus(), radius));
        }
        unlocks.add(account.email() + "|" + account.campus());
        return Xml.tag("message", "The " + account.campus() + " door is unlocked.");
    }

    // Great-circle distance (haversine) in metres.
    private static double metres(double lat1, double long1, double lat2, double long2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
