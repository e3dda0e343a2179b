// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.commons;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Language helpers: a language root is the nearest path segment named by a language code (en, fr, de_de, en-US). */
public class LanguageUtil {

    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

    /** The path up to and including the deepest segment that is a language code, or null. */
    public static String getLanguageRoot(String path) {
        if (path == null) {
            return null;
        }
        String current = path;
        while (current.length() > 1) {
            String name = current.substring(current.lastIndexOf('/') + 1);
            if (getLocale(name) != null) {
                return current;
            }
            int slash = current.lastIndexOf('/');
            if (slash <= 0) {
                break;
            }
            current = current.substring(0, slash);
        }
        return null;
    }

    /** The locale of a language code such as "fr", "en_US" or "en-us"; null if it is not one. */
    public static Locale getLocale(String code) {
        if (code == null) {
            return null;
        }
        String[] parts = code.split("[_-]");
        if (parts.length > 2 || !LANGUAGES.contains(parts[0]) || !parts[0].equals(parts[0].toLowerCase(Locale.ROOT))) {
            return null;
        }
        if (parts.length == 2) {
            if (!parts[1].matches("[A-Za-z]{2}|[0-9]{3}")) {
                return null;
            }
            return new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT));
        }
        return new Locale(parts[0]);
    }
}
