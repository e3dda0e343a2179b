package com.adobe.dxml.common.response;

import com.adobe.dxml.common.status.Status;

/**
 * Response format interface. Should be implemented by all API Responses
 */
public interface ApiResponse {

    /**
     * Every API response must expose a Status object.
     */
    Status getStatus();

    void setStatus(final Status status);
}
