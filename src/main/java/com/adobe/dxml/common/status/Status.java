package com.adobe.dxml.common.status;

/**
 * Status block of an API response: HTTP status, its code, a title and the handling time in ms.
 */
public class Status {

    /**
     * The codes of the HTTP statuses the API answers with.
     */
    public enum CodeEnum {
        /**
         * Names only. The numeric HTTP status is kept apart in status, and nothing here ties the
         * two together.
         */
        OK, CREATED, PRECONDITION_FAILED, NOT_FOUND, INTERNAL_SERVER_ERROR
    }

    private String title;
    private int status;
    private CodeEnum code;
    /**
     * Boxed, so it stays null until set.
     */
    private Long time;

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCode(CodeEnum code) {
        this.code = code;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
