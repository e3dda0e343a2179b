/*
 * Immutable pair of an error code, stored as its DxmlErrorCodes message-type string, and a Boolean
 * flag returned with it.
 */
package com.adobe.dxml.common.dto.error;

public final class DxmlApiErrorBool {

    private final String errorCode;
    private final Boolean responseFlag;

    public DxmlApiErrorBool(DxmlErrorCodes errorCode, Boolean responseFlag){
        this.errorCode = errorCode.toString();
        this.responseFlag = responseFlag;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Boolean getResponseFlag() {
        return responseFlag;
    }
}
