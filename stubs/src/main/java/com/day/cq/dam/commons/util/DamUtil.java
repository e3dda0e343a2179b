// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.commons.util;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

/** DAM helpers. */
public class DamUtil {

    /** The string value of a property of a (metadata) node (first value if multiple), or defaultValue. */
    public static String getValue(Node node, String name, String defaultValue) {
        try {
            if (node != null && node.hasProperty(name)) {
                Property property = node.getProperty(name);
                if (property.isMultiple()) {
                    return property.getValues().length > 0 ? property.getValues()[0].getString() : defaultValue;
                }
                return property.getString();
            }
        } catch (RepositoryException e) {
            return defaultValue;
        }
        return defaultValue;
    }
}
