package com.elmebex.stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ElmeBex server's request reader. The app sends its form fields Base64-encoded
 * and cut in four ("device=<C>==" and "sess=<E><F><D>", in the query, a urlencoded body or
 * multipart parts); this rebuilds E + C + F + D, decodes it and splits the fields. Plain query,
 * body and multipart fields are kept beside them; payload fields win.
 */
public final class StubRequest {
    private final StubServer server;
    private final String path;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final Map<String, List<String>> plain = new LinkedHashMap<>();
    private final Map<String, List<String>> payload = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> fileNames = new LinkedHashMap<>();

    StubRequest(StubServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.path = exchange.getRequestURI().getRawPath();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
        plain.putAll(query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim());
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), plain);
        }
        decodePayload();
    }

    /** The field's first value ("" if absent) with the app's __KTAMP__ / __KTSC__ markers restored. */
    public String field(String name) {
        List<String> values = fields(name);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** Every value of a repeated field (e.g. "days[]"), markers restored. */
    public List<String> fields(String name) {
        List<String> values = payload.containsKey(name) ? payload.get(name) : plain.getOrDefault(name, List.of());
        List<String> restored = new ArrayList<>();
        for (String value : values) {
            restored.add(value.replace("__KTAMP__", "&").replace("__KTSC__", ";"));
        }
        return restored;
    }

    /** A plain query parameter of the URL ("" if absent), percent-decoded. */
    public String query(String name) {
        List<String> values = query.getOrDefault(name, List.of());
        return values.isEmpty() ? "" : values.get(0);
    }

    /** The bytes of a multipart file part, or null when the request has none of that name. */
    public byte[] file(String field) {
        return files.get(field);
    }

    /** The file name a multipart file part was sent with, "" when absent. */
    public String fileName(String field) {
        return fileNames.getOrDefault(field, "");
    }

    /** The raw URL path, e.g. "/api/auth-1-0-99A.xml". */
    public String path() {
        return path;
    }

    /** The signed-in account of the request's msession (else its session field), or null. */
    public StubAccount account() {
        return server.accountForSession(field("msession"), field("session"));
    }

    private void decodePayload() {
        String device = first(plain, "device");
        String sess = first(plain, "sess");
        if (!device.endsWith("==") || sess.length() < 2) {
            return;
        }
        String passC = device.substring(0, device.length() - 2);
        String encoded = sess.charAt(0) + passC + sess.charAt(1) + sess.substring(2);
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return;
        }
        // The app joins the payload with '&' and does not encode the values, so they are kept raw.
        for (String pair : decoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                payload.computeIfAbsent(pair.substring(0, equals), key -> new ArrayList<>()).add(pair.substring(equals + 1));
            }
        }
    }

    private static String first(Map<String, List<String>> map, String name) {
        List<String> values = map.getOrDefault(name, List.of());
        return values.isEmpty() ? "" : values.get(0);
    }

    // '+' stays '+': the app puts raw Base64 into the query, while the web-page links it builds
    // with Uri.Builder use %XX escapes only.
    private static void parseUrlEncoded(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            into.computeIfAbsent(percentDecode(key), name -> new ArrayList<>()).add(percentDecode(value));
        }
    }

    private static String percentDecode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '%' && isHex(text, index + 1) && isHex(text, index + 2)) {
                bytes.write(Integer.parseInt(text.substring(index + 1, index + 3), 16));
                index += 2;
            } else {
                byte[] raw = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                bytes.write(raw, 0, raw.length);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(String text, int index) {
        return index < text.length() && Character.digit(text.charAt(index), 16) >= 0;
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            // "--" after the delimiter closes the body.
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                return;
            }
            headerStart += 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                return;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2);
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
            String name = headerParameter(headers, "name");
            String fileName = headerParameter(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
                fileNames.put(name, fileName);
            } else if (name != null) {
                plain.computeIfAbsent(name, key -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerParameter(String headers, String parameter) {
        String marker = " " + parameter + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + parameter + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int valueStart = at + marker.length();
        int valueEnd = headers.indexOf('"', valueStart);
        return valueEnd < 0 ? null : headers.substring(valueStart, valueEnd);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int index = Math.max(0, from); index <= data.length - pattern.length; index++) {
            for (int offset = 0; offset < pattern.length; offset++) {
                if (data[index + offset] != pattern[offset]) {
                    continue outer;
                }
            }
            return index;
        }
        return -1;
    }
}
