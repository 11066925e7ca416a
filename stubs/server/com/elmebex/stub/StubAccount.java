package com.elmebex.stub;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for one ElmeBex user account (stubs/seed/accounts.txt): its sign-in, role, children
 * and campus, and the sessions and push token the server last saw for it. Any other seed key is
 * read with {@link #value}.
 */
public final class StubAccount {
    private final Map<String, String> seed;
    private final List<String> campuses;
    private String campus;
    private String session = "";
    private String mobileSession = "";
    private String fcmToken = "";

    StubAccount(Map<String, String> seed) {
        this.seed = seed;
        this.campuses = Collections.unmodifiableList(Seed.list(seed.get("campuses")));
        this.campus = campuses.isEmpty() ? "" : campuses.get(0);
    }

    /** A seed value of this account, "" when the seed line has no such key. */
    public String value(String key) {
        return seed.getOrDefault(key, "");
    }

    public String email() {
        return value("email");
    }

    boolean passwordMatches(String password) {
        return value("password").equals(password);
    }

    /** The role as the app reads it: Guardian, Teacher, Supervisor, Attendance. */
    public String access() {
        return value("access");
    }

    public String userId() {
        return value("uid");
    }

    public String fullName() {
        return value("fullname");
    }

    public String lastName() {
        return value("lastname");
    }

    public List<String> kids() {
        return Seed.list(value("kids"));
    }

    public List<String> kidIds() {
        return Seed.list(value("kidsid"));
    }

    public List<String> groups() {
        return Seed.list(value("groups"));
    }

    public List<String> curricula() {
        return Seed.list(value("curs"));
    }

    public List<String> campuses() {
        return campuses;
    }

    public synchronized String campus() {
        return campus;
    }

    synchronized void switchCampus(String name) {
        campus = name;
    }

    /** The web session the app sends as "session"; "" until the account signs in. */
    public synchronized String session() {
        return session;
    }

    /** The mobile session the app sends as "msession"; a new sign-in replaces it. */
    public synchronized String mobileSession() {
        return mobileSession;
    }

    /** The last "fcm" field a request of this account carried. */
    public synchronized String fcmToken() {
        return fcmToken;
    }

    synchronized void recordFcmToken(String token) {
        fcmToken = token;
    }

    synchronized void startSessions() {
        session = UUID.randomUUID().toString().replace("-", "");
        mobileSession = UUID.randomUUID().toString().replace("-", "");
    }
}
