/*
 * SAX error handler that collects warnings, validation errors and fatal parse errors as messages,
 * each kind only when its option is on, while error and fatalError always clear the validity
 * flags. After parsing, results are read back as JSON through Gson (getMessage, isValid,
 * isWellformed) or as a plain boolean through valid().
 */
package com.adobe.fmdita.servlets;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * The Error handler
 */
public class ValidateHandler implements ErrorHandler {
    private boolean validFlag = true;
    private boolean wellformedFlag = true;
    /**
     * These three must be non-null: each is unboxed in its callback's if check.
     */
    private Boolean wellformed = true;
    private Boolean warnings = true;
    private Boolean validate = true;
    private Gson gson = null;

    public String isValid() {
        return gson.toJson(validFlag);
    }

    /**
     * Unlike isValid, returns the raw flag rather than its JSON text.
     */
    public boolean valid() {
        return validFlag;
    }

    public String isWellformed() {
        return gson.toJson(wellformedFlag);
    }

    public String getMessage() {
        return gson.toJson(messages);
    }

    /**
     * Gson writes each instance as one object with fields type, line, column, message and file.
     */
    static class SAXParseWrapper {
        String type;
        int line;
        int column;
        String message;
        String file;

        public SAXParseWrapper(String type, int line, int column, String message, String file) {
            this.type = type;
            this.line = line;
            this.column = column;
            this.message = message;
            this.file = file;
        }
    }

    private final List<SAXParseWrapper> messages = new ArrayList<>();

    /**
     * Constructor which saves off any input parameters
     * @param wellformed Valid xml structure
     * @param validate Validate against schema
     * @param warnings Warnings
     */
    public ValidateHandler(Boolean wellformed, Boolean validate, Boolean warnings) {
        gson = new Gson();
        this.wellformed = wellformed;
        this.warnings = warnings;
        this.validate = validate;
    }

    @Override
    public void warning(SAXParseException exception) {
        if (warnings) {
            messages.add(new SAXParseWrapper("Warning", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
        }
    }

    @SuppressWarnings("checkstyle:needbraces")
    @Override
    public void error(SAXParseException exception) {
        if (validate) {
            messages.add(new SAXParseWrapper("Validation Error", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
        }
        // Cleared even when validate is off, so valid() reports false for schema errors that left
        // no message.
        validFlag = false;
    }

    @SuppressWarnings("checkstyle:needbraces")
    @Override
    public void fatalError(SAXParseException exception) {
        if (wellformed) {
            messages.add(new SAXParseWrapper("Parse Error", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
        }
        // A fatal error marks the document both malformed and invalid.
        wellformedFlag = false;
        validFlag = false;
    }
}
