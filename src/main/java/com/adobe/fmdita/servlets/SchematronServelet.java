/*
 * Handles POST requests by passing the uploaded "file" part, the "path" parameter and the
 * request's JCR session to SchematronParser.isValid, then writing the boolean result as plain
 * text. Any exception gives a 400 response with a generic technical-error text.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.schematron.SchematronParser;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that validates an uploaded xml file against the schematron at the given path
 */
@SlingServlet(paths = { "/bin/fmdita/schematron" },
        methods = { "POST" }, metatype = false)

public class SchematronServelet extends SlingAllMethodsServlet {
    /**
     * The Logger
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void doPost(final SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        try {
            String schematronPath = request.getParameter("path");

            ResourceResolver resourceResolver = request.getResourceResolver();
            // The session comes from the request's own resolver, not a service user, so validation
            // runs under the caller's session.
            Session session = resourceResolver.adaptTo(Session.class);

            RequestParameter reqParam = request.getRequestParameter("file");

            // Stays false when no "file" part was sent, so a missing upload still returns 200 with
            // "false" rather than an error.
            boolean retVal = false;

            if (reqParam != null) {
                InputStream inFile = reqParam.getInputStream();

                retVal = SchematronParser.isValid(session, schematronPath, inFile);
            }

            response.setStatus(200);
            response.setContentType("text/plain;charset=utf-8");
            // The body is only the literal "true" or "false".
            response.getWriter().write(Boolean.toString(retVal));
        } catch (Exception e) {
        	// The caught exception is only logged; the client sees just this generic text with
        	// status 400.
        	DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Unable to validate xml");
        	log.warn("Error: Unable to validate the xml file {}", error, e);
			ResponseUtils
					.updateStatusOfResponse(response, 400, error.toString(), "text/plain;charset=utf-8");
        }

    }
}
