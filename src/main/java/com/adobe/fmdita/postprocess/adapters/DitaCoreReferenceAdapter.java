package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.Reference.ReferenceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns post-processing links (one object per element, one field per link attribute) into ditacore
 * references (one per attribute value, with its type).
 */
public class DitaCoreReferenceAdapter {

    /**
     * One reference per non-null href, conref, data, keyref and conkeyref of each link, in that
     * order; null links are skipped. A null list gives null.
     */
    public List<Reference> adapt(List<com.adobe.fmdita.postprocess.Reference> refs) {
        if (refs == null) {
            // Null in gives null out, while an empty list gives an empty list.
            return null;
        }
        List<Reference> res = new ArrayList<>();
        for (com.adobe.fmdita.postprocess.Reference ref : refs) {
            if (ref == null) {
                continue;
            }
            // For example, a link with href and keyref gives two references, HREF then KEYREF.
            add(res, ref.href, ReferenceType.HREF);
            add(res, ref.conref, ReferenceType.CONREF);
            add(res, ref.data, ReferenceType.DATA);
            add(res, ref.keyref, ReferenceType.KEYREF);
            add(res, ref.conkeyref, ReferenceType.CONKEYREF);
        }
        return res;
    }

    private void add(List<Reference> res, String value, ReferenceType type) {
        // Empty strings are kept; only null is skipped.
        if (value != null) {
            res.add(new Reference(value, type));
        }
    }
}
