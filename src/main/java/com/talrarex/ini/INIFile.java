/*
 * Reads a UTF-8 settings file once, in the constructor, into a map of sections, each a map from
 * keys to values, and answers lookups from that map. Section and key names are lower-cased both
 * when stored and when looked up, so lookups ignore case, while values keep their case.
 */
package com.talrarex.ini;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** A settings file of sections ([name]) with key=value lines; lines starting with ';' or '#' are comments. */
public class INIFile {

    private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

    public INIFile(String path) throws IOException {
        Map<String, String> section = null;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A repeated section header replaces the earlier section with a new empty map,
                    // so the keys read under the first header are lost.
                    section = new HashMap<String, String>();
                    sections.put(line.substring(1, line.length() - 1).trim().toLowerCase(), section);
                } else if (section != null && line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
                    // Splits at the first '=', so a value may itself contain '=', and a repeated
                    // key keeps its last value. Key lines that come before any section header are
                    // skipped, because section is still null then.
                    int eq = line.indexOf('=');
                    section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    /** The value of the key in the section, or null when either is absent. */
    public String getStringProperty(String section, String key) {
        Map<String, String> values = sections.get(section.toLowerCase());
        return values == null ? null : values.get(key.toLowerCase());
    }
}
