package com.elmebex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the ElmeBex server's sign-in ("auth": login, verify, resend, refresh), campus switch
 * ("profile", type=Profile) and school logo download. The profile reply carries the role's menu,
 * topic sections and bottom nav (stubs/seed/menu.txt labels) and the campus facts
 * (stubs/seed/campuses.txt). The verification code is printed, standing in for the e-mail.
 */
final class AuthPart {
    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, String>> menu = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> campuses = new LinkedHashMap<>();
    // Pending verification session -> account e-mail, and e-mail -> the code last sent.
    private final Map<String, String> pendingVerifications = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();

    AuthPart(StubServer server) {
        this.server = server;
        for (Map<String, String> item : Seed.read("menu")) {
            menu.put(item.get("action"), item);
        }
        for (Map<String, String> campus : Seed.read("campuses")) {
            campuses.put(campus.get("name"), new HashMap<>(campus));
        }
        server.handle("auth", this::auth);
        server.handle("profile", this::changeCampus);
        server.download("logo", request -> logoPng());
    }

    String lastCode(String email) {
        return codes.getOrDefault(email.trim().toLowerCase(Locale.ROOT), "");
    }

    void setOnSite(String campus, int kids, int staff) {
        Map<String, String> facts = campuses.computeIfAbsent(campus, name -> new HashMap<>());
        facts.put("kidsonsite", String.valueOf(kids));
        facts.put("staffonsite", String.valueOf(staff));
    }

    private String auth(StubRequest request) {
        switch (request.field("last")) {
            case "login":
                return login(request);
            case "verify":
                return verify(request);
            case "resend":
                return resend(request);
            case "refresh":
                return refresh(request);
            default:
                return refused("Unknown sign-in step \"" + request.field("last") + "\".");
        }
    }

    private String login(StubRequest request) {
        String email = request.field("user").trim();
        String password = request.field("pass");
        if (email.isEmpty() || password.isEmpty()) {
            return refused("Enter your email and password.");
        }
        StubAccount account = server.account(email);
        if (account == null || !account.passwordMatches(password)) {
            return refused("The email or password is incorrect.");
        }
        if (account.value("verify").equals("1")) {
            String pending = UUID.randomUUID().toString().replace("-", "");
            pendingVerifications.put(pending, account.email().toLowerCase(Locale.ROOT));
            return Xml.tag("verificationrequired", "1")
                + Xml.tag("session", pending)
                + Xml.tag("verificationemail", account.email())
                + Xml.tag("message", sendCode(account, "A verification code was sent to "));
        }
        return signIn(account, request, "Welcome, " + account.fullName() + ".");
    }

    private String verify(StubRequest request) {
        StubAccount account = pendingAccount(request);
        if (account == null) {
            return refused("This verification has ended. Please sign in again.");
        }
        String code = request.field("code").trim();
        if (code.isEmpty() || !code.equals(lastCode(account.email()))) {
            return Xml.tag("verificationrequired", "1")
                + Xml.tag("session", request.field("session"))
                + Xml.tag("verificationemail", account.email())
                + Xml.tag("message", "The verification code did not match.");
        }
        pendingVerifications.remove(request.field("session"));
        codes.remove(account.email().toLowerCase(Locale.ROOT));
        return signIn(account, request, "Your email was verified. Welcome, " + account.fullName() + ".");
    }

    private String resend(StubRequest request) {
        StubAccount account = pendingAccount(request);
        if (account == null) {
            return refused("This verification has ended. Please sign in again.");
        }
        return Xml.tag("verificationrequired", "1")
            + Xml.tag("session", request.field("session"))
            + Xml.tag("verificationemail", account.email())
            + Xml.tag("message", sendCode(account, "A new verification code was sent to "));
    }

    private String refresh(StubRequest request) {
        StubAccount account = request.account();
        if (account == null || !account.session().equals(request.field("session"))) {
            return refused("Your session has ended. Please sign in again.");
        }
        return profile(account, "Session refreshed.");
    }

    // item is the one-based position in the campus list the profile sent.
    private String changeCampus(StubRequest request) {
        StubAccount account = request.account();
        if (account == null) {
            return Xml.tag("message", "Your session has ended. Please sign in again.");
        }
        if (!request.field("type").equals("Profile")) {
            return Xml.tag("message", "Unknown profile request \"" + request.field("type") + "\".");
        }
        int item;
        try {
            item = Integer.parseInt(request.field("item").trim());
        } catch (NumberFormatException notANumber) {
            item = 0;
        }
        if (item < 1 || item > account.campuses().size()) {
            return Xml.tag("message", "That campus is not one of your profiles.");
        }
        String campus = account.campuses().get(item - 1);
        account.switchCampus(campus);
        return Xml.tag("message", "Switched to " + campus + " successfully.");
    }

    private StubAccount pendingAccount(StubRequest request) {
        String email = pendingVerifications.get(request.field("session"));
        return email == null ? null : server.account(email);
    }

    private String sendCode(StubAccount account, String message) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account.email().toLowerCase(Locale.ROOT), code);
        System.out.println("Verification code for " + account.email() + ": " + code
            + " (standing in for the e-mail)");
        return message + account.email() + ".";
    }

    private String signIn(StubAccount account, StubRequest request, String message) {
        account.startSessions();
        if (!request.field("fcm").isBlank()) {
            account.recordFcmToken(request.field("fcm"));
        }
        return profile(account, message);
    }

    private static String refused(String message) {
        return Xml.tag("access", "0") + Xml.tag("message", message);
    }

    private String profile(StubAccount account, String message) {
        Map<String, String> campus = campuses.getOrDefault(account.campus(), Map.of());
        StringBuilder xml = new StringBuilder()
            .append(Xml.tag("access", account.access()))
            .append(Xml.tag("message", message))
            .append(Xml.tag("uid", account.userId()))
            .append(Xml.tag("user", account.email()))
            .append(Xml.tag("fullname", account.fullName()))
            .append(Xml.tag("lastname", account.lastName()))
            .append(Xml.tag("logo", "getfile-1-0-99A.html?type=logo"))
            .append(Xml.tag("school", campus.getOrDefault("school", "")))
            .append(Xml.tag("session", account.session()))
            .append(Xml.tag("mobilesession", account.mobileSession()))
            .append(Xml.tag("kidsonsite", campus.getOrDefault("kidsonsite", "")))
            .append(Xml.tag("staffonsite", campus.getOrDefault("staffonsite", "")))
            .append(Xml.list("kids", account.kids(), ","))
            .append(Xml.list("kidsid", account.kidIds(), ","))
            .append(Xml.list("groups", account.groups(), ","))
            .append(Xml.list("curs", account.curricula(), ","))
            .append(Xml.tag("ach", account.value("ach")))
            .append(Xml.tag("verificationrequired", "0"))
            .append(Xml.tag("startpage", account.value("startpage")))
            .append(Xml.tag("pill1title", "Campus"))
            .append(Xml.tag("pill1value", account.campus()))
            .append(Xml.tag("attendancepopuptimeout", account.value("attendancepopuptimeout")))
            .append(Xml.tag("apimode", account.value("apimode")))
            .append(Xml.tag("usepostapi", account.value("usepostapi")))
            .append(Xml.tag("showpushtokens", account.value("showpushtokens")))
            .append(Xml.list("campuses", account.campuses(), ","));

        List<String> names = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        List<String> actions = Seed.list(account.value("menu"));
        for (String action : actions) {
            names.add(menuValue(action, "about"));
            labels.add(menuValue(action, "label"));
            icons.add(menuValue(action, "icon"));
        }
        xml.append(Xml.list("menulist", names, ","))
            .append(Xml.list("menutext", labels, ","))
            .append(Xml.list("menuicons", icons, ","))
            .append(Xml.list("actionlist", actions, ","));

        // topics: "Section(action,action);Section(...)" -> topiclist/topictext/topicicons of the
        // shape "Section(a,b),Section(c)", matched by position.
        List<String> topicList = new ArrayList<>();
        List<String> topicText = new ArrayList<>();
        List<String> topicIcons = new ArrayList<>();
        for (String section : account.value("topics").split(";")) {
            int open = section.indexOf('(');
            if (open < 0 || !section.endsWith(")")) {
                continue;
            }
            String parent = section.substring(0, open).trim();
            List<String> items = Seed.list(section.substring(open + 1, section.length() - 1));
            List<String> itemLabels = new ArrayList<>();
            List<String> itemIcons = new ArrayList<>();
            for (String action : items) {
                itemLabels.add(menuValue(action, "label"));
                itemIcons.add(menuValue(action, "icon"));
            }
            topicList.add(parent + "(" + String.join(",", items) + ")");
            topicText.add(parent + "(" + String.join(",", itemLabels) + ")");
            topicIcons.add(parent + "(" + String.join(",", itemIcons) + ")");
        }
        xml.append(Xml.list("topiclist", topicList, ","))
            .append(Xml.list("topictext", topicText, ","))
            .append(Xml.list("topicicons", topicIcons, ","));

        List<String> navActions = Seed.list(account.value("nav"));
        List<String> navNames = new ArrayList<>();
        List<String> navIcons = new ArrayList<>();
        for (String action : navActions) {
            navNames.add(menuValue(action, "label"));
            navIcons.add(menuValue(action, "icon"));
        }
        return xml.append(Xml.list("bottomnavlist", navNames, ","))
            .append(Xml.list("bottomnavicons", navIcons, ","))
            .append(Xml.list("bottomnavactions", navActions, ","))
            .toString();
    }

    private String menuValue(String action, String key) {
        return menu.getOrDefault(action, Map.of()).getOrDefault(key, action);
    }

    // A 48x48 PNG in the logo colours, built here so nothing is fetched.
    private static byte[] logoPng() throws Exception {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean inner = x > 8 && x < 40 && y > 8 && y < 40;
                raw.write(inner ? 0xF2 : 0x1E);
                raw.write(inner ? 0xB1 : 0x5A);
                raw.write(inner ? 0x34 : 0xA8);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
            .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
