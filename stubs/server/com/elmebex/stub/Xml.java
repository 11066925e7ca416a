package com.elmebex.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Stands in for the ElmeBex server's reply writer: one tag per value, the value URL-encoded
 * because the app URL-decodes every tag it reads.
 */
public final class Xml {
    private Xml() {
    }

    public static String tag(String name, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        return "<" + name + ">" + URLEncoder.encode(text, StandardCharsets.UTF_8) + "</" + name + ">";
    }

    /** A list tag: the values joined with the separator the app splits on ("," or "|"). */
    public static String list(String name, Collection<?> values, String separator) {
        return tag(name, values.stream().map(String::valueOf).collect(Collectors.joining(separator)));
    }
}
