package com.adobe.dxml.common.dto;

import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.Status;

/**
 * Api response of the tag API.
 */
public class ApiTagResponse implements ApiResponse {

    /**
     * Null until setStatus is called.
     */
    private Status status;

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(final Status status) {
        this.status = status;
    }
}
