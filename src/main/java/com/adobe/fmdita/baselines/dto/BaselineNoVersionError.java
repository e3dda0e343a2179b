/*
 * Holds a file path, its file name and a fixed error message saying no base version exists for
 * that path.
 */
package com.adobe.fmdita.baselines.dto;

import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;

/**
 * DTO for generating data for exceptions
 */

public class BaselineNoVersionError {
    private String filename;

    private String path;

    private String errorMessage;

    public BaselineNoVersionError(){}

    /**
     * Keeps only the last path segment as filename, e.g. a/b/topic.dita gives topic.dita, then
     * builds the message.
     */
    public BaselineNoVersionError(String path) {
        this.filename = FilenameUtils.getName(path);
        this.path = path;
        setErrorMessage();
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String path) {
        this.filename = FilenameUtils.getName(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Reads the current path, so call it again after setPath to keep the message in step.
     */
    public void setErrorMessage() {
        this.errorMessage = MessageFormat.format("No base version is present for the file {0}", this.path);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
