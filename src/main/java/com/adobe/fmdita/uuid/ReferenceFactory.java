package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Makes the right kind of {@link Reference} for a reference text: a {@link UuidReference} when the
 * file name it names (without folder, extension and fragment) is a uuid, e.g. "GUID-x.dita#t" or
 * "/content/dam/a/GUID-x.dita", and a {@link PathReference} otherwise.
 */
public class ReferenceFactory {

    /**
     * The uuids this bundle generates: "GUID-" and a random UUID, optionally followed by "-" and a
     * sanitized language code (see UuidReference.getInstance).
     */
    private static final String DEFAULT_UUID_REGEX = UuidReference.UUID_PREFIX
            + "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(-[A-Za-z0-9_]+)?";

    private static final ReferenceFactory INSTANCE = new ReferenceFactory();

    /**
     * Volatile, so a list set by one thread is seen by others. The list is always replaced whole
     * and never changed in place. Until it is configured, only the default pattern applies.
     */
    private static volatile List<Pattern> uuidPatterns = patterns(new String[0]);

    public static ReferenceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the configured uuid patterns (setting "uuid.regex"); names matching one of them, or the
     * default pattern, are uuids.
     */
    public static void setUuidRegex(String[] regex) {
        // Each call replaces the earlier configured patterns, and the default stays first. A null
        // array throws NullPointerException. An invalid regex throws PatternSyntaxException before
        // the assignment, so the old list stays.
        uuidPatterns = patterns(regex);
    }

    private static List<Pattern> patterns(String[] regex) {
        List<Pattern> res = new ArrayList<>();
        res.add(Pattern.compile(DEFAULT_UUID_REGEX));
        for (String r : regex) {
            res.add(Pattern.compile(r));
        }
        return res;
    }

    /**
     * @param source path of the document that contains the reference, or null
     * @param text   the reference as written (a path or a uuid, with an optional "#" fragment)
     */
    public Reference getReference(String source, String text) {
        // Only the base name is tested, and matches() needs the whole of it:
        // "/content/dam/a/GUID-x.dita#t" is tested as "GUID-x".
        String name = FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(text));
        for (Pattern p : uuidPatterns) {
            if (p.matcher(name).matches()) {
                return new UuidReference(source, text);
            }
        }
        return new PathReference(source, text);
    }
}
