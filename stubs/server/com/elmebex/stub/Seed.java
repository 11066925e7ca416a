package com.elmebex.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the ElmeBex server's database at start-up: reads stubs/seed/<part>.txt, one record
 * a line as "key=value | key=value", '#' starting a comment line. The folder is the system
 * property elmebex.stub.seed, else stubs/seed under the working directory (the project root when
 * Maven runs the tests) or one of its parents.
 */
public final class Seed {
    private Seed() {
    }

    public static List<Map<String, String>> read(String part) {
        Path file = folder().resolve(part + ".txt");
        List<Map<String, String>> records = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                Map<String, String> record = new LinkedHashMap<>();
                for (String pair : trimmed.split("\\|")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        record.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                    }
                }
                records.add(record);
            }
        } catch (IOException error) {
            throw new UncheckedIOException("Seed file " + file.toAbsolutePath() + " could not be read", error);
        }
        return records;
    }

    /** A comma list of a seed value; blank gives an empty list. */
    public static List<String> list(String value) {
        if (value == null || value.isBlank()) {
            return new ArrayList<>();
        }
        List<String> items = new ArrayList<>();
        Arrays.stream(value.split(",")).map(String::trim).forEach(items::add);
        return items;
    }

    private static Path folder() {
        String configured = System.getProperty("elmebex.stub.seed");
        if (configured != null && !configured.isBlank()) {
            return Paths.get(configured);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs").resolve("seed");
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        return Paths.get("stubs", "seed");
    }
}
