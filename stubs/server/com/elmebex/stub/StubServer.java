package com.elmebex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the ElmeBex server: answers "<base>/<filename>-1-0-99A.xml" (and .html) requests
 * and "getfile-1-0-99A.html?type=<type>" downloads on 127.0.0.1 from in-memory state seeded from
 * stubs/seed. Each part (AuthPart, GuardianPart, ...) registers its endpoints in the constructor;
 * requests are answered one at a time, so parts keep plain fields. A request whose msession is not
 * an account's current one gets sessionexpired, as the real server does after a second sign-in.
 */
public final class StubServer {
    private static final Pattern ENDPOINT = Pattern.compile("(.+)-1-0-99A\\.(xml|html)");

    private final Map<String, StubHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, StubDownload> downloads = new ConcurrentHashMap<>();
    private final Map<String, StubAccount> accounts = new LinkedHashMap<>();
    private final AuthPart auth;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        for (Map<String, String> record : Seed.read("accounts")) {
            StubAccount account = new StubAccount(record);
            accounts.put(account.email().toLowerCase(Locale.ROOT), account);
        }
        auth = new AuthPart(this);
        new AttendancePart(this);
        new StaffPart(this);
        new TimeLeavePart(this);
        new GuardianPart(this);
        new ChatPart(this);
    }

    /** Starts a fresh server on 127.0.0.1 (port 0 picks a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "elmebex-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("ElmeBex stub server: " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** The value for ApiConfig.baseUrl, e.g. "http://127.0.0.1:8099/api". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Registers the answer for "<filename>-1-0-99A.xml", e.g. handle("login", ...). */
    public void handle(String filename, StubHandler handler) {
        handlers.put(filename, handler);
    }

    /**
     * Registers the answer for one "type" of a filename another part serves, e.g. the staff
     * part's GetStaffCampusChat of "guardianchat"; it is asked before the filename's own handler.
     */
    public void handle(String filename, String type, StubHandler handler) {
        handlers.put(filename + "#" + type, handler);
    }

    /**
     * Registers a file for "getfile-1-0-99A.html?type=<type>"; a type starting with '/' serves every
     * path that starts with it instead (e.g. leave attachment paths).
     */
    public void download(String type, StubDownload download) {
        downloads.put(type, download);
    }

    public List<StubAccount> accounts() {
        synchronized (this) {
            return new ArrayList<>(accounts.values());
        }
    }

    /** The seeded account of that e-mail (any letter case), or null. */
    public StubAccount account(String email) {
        synchronized (this) {
            return accounts.get(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** The code last "e-mailed" to that account's verification step, "" when none. */
    public String lastVerificationCode(String email) {
        synchronized (this) {
            return auth.lastCode(email);
        }
    }

    /** Sets the on-site counts the profile of that campus shows (kidsonsite, staffonsite). */
    public void setOnSite(String campus, int kids, int staff) {
        synchronized (this) {
            auth.setOnSite(campus, kids, staff);
        }
    }

    StubAccount accountForSession(String mobileSession, String session) {
        synchronized (this) {
            for (StubAccount account : accounts.values()) {
                boolean byMobile = !mobileSession.isBlank() && mobileSession.equals(account.mobileSession());
                boolean bySession = mobileSession.isBlank() && !session.isBlank() && session.equals(account.session());
                if (byMobile || bySession) {
                    return account;
                }
            }
            return null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            StubRequest request = new StubRequest(this, exchange);
            synchronized (this) {
                answer(exchange, request);
            }
        } catch (Exception error) {
            // A fault in a part is the stub's own: print it and answer with the server's error shape.
            error.printStackTrace();
            try {
                reply(exchange, 500, Xml.tag("message", "The server could not answer: " + error));
            } catch (IOException | RuntimeException alreadyAnswered) {
                // The reply had started; the client sees the connection end.
            }
        }
    }

    private void answer(HttpExchange exchange, StubRequest request) throws Exception {
        String msession = request.field("msession");
        StubAccount account = request.account();
        if (!msession.isBlank() && account == null) {
            reply(exchange, 200, Xml.tag("sessionexpired", "1")
                + Xml.tag("message", "This account was signed in on another device."));
            return;
        }
        if (account != null && !request.field("fcm").isBlank()) {
            account.recordFcmToken(request.field("fcm"));
        }
        String segment = request.path().substring(request.path().lastIndexOf('/') + 1);
        Matcher endpoint = ENDPOINT.matcher(segment);
        String filename = endpoint.matches() ? endpoint.group(1) : segment;
        if (filename.isEmpty() || filename.equals("api")) {
            filename = request.query("filename");
        }
        if (filename.equals("getfile")) {
            serveFile(exchange, downloads.get(request.field("type")), request);
            return;
        }
        StubHandler handler = handlers.getOrDefault(filename + "#" + request.field("type"), handlers.get(filename));
        if (handler != null) {
            reply(exchange, 200, handler.answer(request));
            return;
        }
        for (Map.Entry<String, StubDownload> entry : downloads.entrySet()) {
            if (entry.getKey().startsWith("/") && request.path().startsWith(entry.getKey())) {
                serveFile(exchange, entry.getValue(), request);
                return;
            }
        }
        reply(exchange, 404, Xml.tag("message", "The server has no " + filename + " service."));
    }

    private void serveFile(HttpExchange exchange, StubDownload download, StubRequest request) throws Exception {
        byte[] bytes = download == null ? null : download.serve(request);
        if (bytes == null) {
            reply(exchange, 404, Xml.tag("message", "That file was not found."));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(bytes));
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = (xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return "image/png";
        }
        if (head.startsWith("\u00ff\u00d8")) {
            return "image/jpeg";
        }
        if (head.startsWith("GIF8")) {
            return "image/gif";
        }
        if (head.startsWith("%PDF")) {
            return "application/pdf";
        }
        if (head.length() >= 8 && head.startsWith("ftyp", 4)) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
