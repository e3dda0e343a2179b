/*
 * Response body carrying a map of String keys to String values alongside the fields inherited from
 * ApiTagResponse.
 */
package com.adobe.dxml.common.dto;

import java.util.Map;

/**
 * Api response for getting Tag data
 */
public class ApiGetTagsResponse extends ApiTagResponse {

    private Map<String, String> tagsList;

    public Map<String, String> getTagsList() {
        return tagsList;
    }

    public void setTagsList(Map<String, String> tagsList) {
        this.tagsList = tagsList;
    }

}
