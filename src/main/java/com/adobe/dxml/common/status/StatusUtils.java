/*
 * Static factories that each build a new Status with a numeric HTTP code, the matching CodeEnum
 * value and a time of 0L. Every call returns a fresh instance, so callers may change the result
 * without affecting others.
 */
package com.adobe.dxml.common.status;

/**
 * Utilities to generate Status.
 */
public class StatusUtils {
    
    /**
     * Reuses the no-argument factory and adds the title; getStatus200("Done") gives status 200,
     * code OK, title "Done", time 0.
     */
    public static Status getStatus200(final String message) {
        final Status status = getStatus200();
        status.setTitle(message);
        return status;
    }

    /**
     * Sets no title, unlike every other factory here.
     */
    public static Status getStatus200() {
        final Status status = new Status();
        status.setStatus(200);
        status.setCode(Status.CodeEnum.OK);
        status.setTime(0L);
        return status;

    }

    public static Status getStatus201(final String message) {
        final Status status = new Status();
        status.setTitle(message);
        status.setStatus(201);
        status.setCode(Status.CodeEnum.CREATED);
        status.setTime(0L);
        return status;
    }

    /**
     * The remaining factories repeat the same four setters, differing only in the number and code,
     * for example 412 with PRECONDITION_FAILED.
     */
    public static Status getStatus412(final String message) {
        final Status status = new Status();
        status.setTitle(message);
        status.setStatus(412);
        status.setCode(Status.CodeEnum.PRECONDITION_FAILED);
        status.setTime(0L);
        return status;
    }

    public static Status getStatus404(final String message) {
        final Status status = new Status();
        status.setTitle(message);
        status.setStatus(404);
        status.setCode(Status.CodeEnum.NOT_FOUND);
        status.setTime(0L);
        return status;
    }

    public static Status getStatus500(final String message) {
        final Status status = new Status();
        status.setTitle(message);
        status.setStatus(500);
        status.setCode(Status.CodeEnum.INTERNAL_SERVER_ERROR);
        status.setTime(0L);
        return status;
    }
}
