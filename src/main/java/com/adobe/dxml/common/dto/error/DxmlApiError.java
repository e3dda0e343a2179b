package com.adobe.dxml.common.dto.error;

import com.google.gson.Gson;

/**
 * An API error: the message type of its code and a message. toString gives its JSON form,
 * {"errorCode":"DXML_MESSAGE_0002","errorMessage":"..."}.
 */
public class DxmlApiError {

    /**
     * Static, so Gson leaves it out of the JSON. A Gson instance is thread-safe, so all errors
     * share one.
     */
    private static final Gson GSON = new Gson();

    private final String errorCode;
    private final String errorMessage;

    public DxmlApiError(DxmlErrorCodes errorCode, String errorMessage) {
        // Kept as text so the JSON holds the code's name. A null code throws NullPointerException
        // here.
        this.errorCode = errorCode.toString();
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
