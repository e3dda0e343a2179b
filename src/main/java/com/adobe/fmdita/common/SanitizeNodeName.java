/*
 * Contract for turning names into valid node names, optionally made unique under a parent path.
 */
package com.adobe.fmdita.common;

import java.util.Map;

public interface SanitizeNodeName {

    String getSeparator();
    String getValidNodeName(String _name);
    String getUniqueValidNodeName(String _nodeName, String parentPath, Map<String,String> nodeMap);

}
