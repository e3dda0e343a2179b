package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * Turns a reference into the reference of the same file in another language. A uuid ends with
 * the language of its language root ("GUID-&lt;uuid&gt;-en.dita", see UuidReference.getInstance),
 * so the language copy of a file has the same uuid with the other language: the suffix of the
 * uuid the reference names is replaced, folder, extension and fragment are kept. A reference whose
 * file name is not such a uuid is returned as it is.
 */
public class LanguageConverter implements ReferenceVisitor<Reference> {

    /** Length of "GUID-" followed by a random UUID. */
    private static final int UUID_LENGTH = UuidReference.UUID_PREFIX.length() + 36;

    private final String languageCode;

    public LanguageConverter(String languageCode, Session session) {
        this.languageCode = languageCode;
    }

    @Override
    public Reference visit(PathReference ref) {
        String text = convert(ref);
        return text == null ? ref : new PathReference(ref.getSource(), text);
    }

    @Override
    public Reference visit(UuidReference ref) {
        String text = convert(ref);
        return text == null ? ref : new UuidReference(ref.getSource(), text);
    }

    /**
     * The reference text with the language of its uuid file name replaced, or null when the file
     * name is not a uuid.
     */
    private String convert(Reference ref) {
        String nonHash = ref.extractNonHash();
        String name = FilenameUtils.getName(nonHash);
        // getBaseName drops only the last extension.
        String uuid = FilenameUtils.getBaseName(name);
        // Names without the prefix or shorter than a full uuid are left alone; the caller keeps
        // the reference.
        if (!uuid.startsWith(UuidReference.UUID_PREFIX) || uuid.length() < UUID_LENGTH) {
            return null;
        }
        // Whatever follows the uuid is dropped: "GUID-<uuid>-en" becomes "GUID-<uuid>-" plus the
        // sanitized code.
        String converted = uuid.substring(0, UUID_LENGTH) + "-" + UuidUtils.sanitizeLanguageCodeForUUIDProperty(languageCode);
        // The folder is the text before the file name, e.g. "a/b/" of "a/b/GUID-<uuid>-en.dita".
        String folder = nonHash.substring(0, nonHash.length() - name.length());
        return UuidUtils.appendHash(folder + UuidUtils.appendExt(converted, name), ref.extractHash());
    }
}
