package com.adobe.dxml.common.response;

import com.adobe.dxml.common.status.Status;

/**
 * An API response that carries only its status.
 */
public class GenericApiResponse implements ApiResponse {

    /**
     * Not final: setStatus may replace the status given at construction.
     */
    private Status status;

    public GenericApiResponse(final Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(final Status status) {
        this.status = status;
    }
}
