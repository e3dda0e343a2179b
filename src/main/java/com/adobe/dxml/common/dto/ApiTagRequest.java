package com.adobe.dxml.common.dto;

import java.util.Map;

/**
 * Api request of the tag API: the tags to create or update, from tag id (e.g. "ns:a/b") to title,
 * in the same form as the tag list the API answers a GET with.
 */
public class ApiTagRequest {

    /**
     * Only deserialization fills this; there is no setter.
     */
    private Map<String, String> tagsList;

    public Map<String, String> getTagsList() {
        return tagsList;
    }
}
