package com.adobe.dxml.common.dto.error;

/**
 * An API error for plain-text responses: toString gives "DXML_MESSAGE_0002: message".
 */
public class DxmlApiErrorText extends DxmlApiError {

    public DxmlApiErrorText(DxmlErrorCodes errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    @Override
    public String toString() {
        // A null message prints as "null".
        return getErrorCode() + ": " + getErrorMessage();
    }
}
