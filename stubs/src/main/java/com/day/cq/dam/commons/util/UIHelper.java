// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.commons.util;

import java.util.Locale;

import org.apache.sling.api.resource.Resource;

/** Assets console helpers. */
public class UIHelper {

    /**
     * The display name of a mime type (or extension) from a lookup resource: its property of that name,
     * or the jcr:title of its child of that name; null when there is none.
     */
    public static String lookupMimeType(String mimeType, Resource lookupResource, boolean uppercase) {
        if (mimeType == null || lookupResource == null) {
            return null;
        }
        String display = lookupResource.getValueMap().get(mimeType, String.class);
        if (display == null) {
            Resource child = lookupResource.getChild(mimeType);
            if (child != null) {
                display = child.getValueMap().get("jcr:title", String.class);
            }
        }
        return (display != null && uppercase) ? display.toUpperCase(Locale.ROOT) : display;
    }
}
