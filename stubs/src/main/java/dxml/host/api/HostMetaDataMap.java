// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import java.util.HashMap;

/** Workflow metadata of both workflow APIs: a HashMap with typed reads. */
public class HostMetaDataMap extends HashMap<String, Object>
        implements com.day.cq.workflow.metadata.MetaDataMap, com.adobe.granite.workflow.metadata.MetaDataMap {

    private static final long serialVersionUID = 1L;

    /** The value as type: itself when it is one, its string for String, else parsed from its string; null if none. */
    @Override
    public <T> T get(String name, Class<T> type) {
        Object value = get(name);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        String text = value.getClass().isArray() && java.lang.reflect.Array.getLength(value) > 0
                ? String.valueOf(java.lang.reflect.Array.get(value, 0)) : String.valueOf(value);
        try {
            if (type == String.class) {
                return type.cast(text);
            } else if (type == Long.class) {
                return type.cast(Long.valueOf(text));
            } else if (type == Integer.class) {
                return type.cast(Integer.valueOf(text));
            } else if (type == Double.class) {
                return type.cast(Double.valueOf(text));
            } else if (type == Boolean.class) {
                return type.cast(Boolean.valueOf(text));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
