/*
 * Error kinds, each tied to a fixed message-type string that is exposed through toString.
 */
package com.adobe.dxml.common.dto.error;

/**
 * Represents the message type enumeration for DxmlAPI error.
 */
public enum DxmlErrorCodes {
    PATH_NOT_FOUND("DXML_MESSAGE_0001"),
    TECHNICAL_ERROR("DXML_MESSAGE_0002"),
    IO_ERROR("DXML_MESSAGE_0003"),
    CODE_ERROR("DXML_MESSAGE_0004"),
    INVALID_REQUEST_PARAMS("DXML_MESSAGE_0005"),
    FILE_EXISTS("DXML_MESSAGE_0006");


    private final String messageType;

    DxmlErrorCodes(final String inputMessageType) {
        messageType = inputMessageType;
    }

    /**
     * Compares against the message-type string, not the constant name; a null argument gives
     * false.
     */
    public boolean equalsMessageType(final String otherMessage) {
        return messageType.equals(otherMessage);
    }

    /**
     * Returns the message type, so INVALID_REQUEST_PARAMS prints as "DXML_MESSAGE_0005", which is
     * what DxmlApiErrorBool stores.
     */
    public String toString() {
        return this.messageType;
    }

}
