/*
 * Handles find requests sent by GET or POST alike. It reads the path, text, offset, exact and type
 * parameters, hands them to Finder and writes the FindResults back as JSON. Any failure, bad input
 * included, becomes a 400 response with a technical error body.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet takes a GET or POST request alike and calls the finder to search for text in DITA files
 * within a given base path.
 */

@SlingServlet(
        paths = {"/bin/fmdita/find"},
        methods = {"GET,POST"},
        metatype = false
)
public class FinderServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ReplacerServlet.class);

    // Set and cleared through bindFinder and unbindFinder. A request that arrives while it is null
    // fails into the 400 path below.
    @Reference
    Finder finder;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String path = request.getParameter("path");
            String findText = request.getParameter("text");
            String strOffset = request.getParameter("offset");
            // Offset defaults to 0 when absent or empty. A non-numeric value throws
            // NumberFormatException, which the catch turns into a 400.
            Integer offSet = 0;
            String exact = request.getParameter("exact");
            String type = request.getParameter("type");

            if (strOffset != null && !"".equals(strOffset)) {
               offSet = Integer.parseInt(strOffset);
            }

            // A missing type means a path search. The value is uppercased, so "map" and "MAP" both
            // select MAP, while an unknown name makes valueOf throw and ends in a 400.
            if (StringUtils.isEmpty(type)) {
                type = "PATH";
            }

            final FinderType finderType = FinderType.valueOf(type.toUpperCase());

            // path, text and exact are passed on unchecked; Finder returns empty results when the
            // text is empty.
            FindResults findResults = finder.find(session, path, findText, offSet, exact, finderType);
            Gson gson = new Gson();
            String strRetVal = gson.toJson(findResults);

            ResponseUtils.sendSuccessResponse(response, strRetVal);

        } catch (Exception ex) {
            // Every exception thrown above, checked or not, lands here. It is reported as status
            // 400 with the DxmlApiError's string form as a JSON body.
            final DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in Finding Results");
            LOG.warn("Error: {}", dxmlApiError, ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, dxmlApiError.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindFinder(Finder finder) {
        this.finder = finder;
    }

    protected void unbindFinder(Finder finder) {
        // Clears the field only when the unbound service is the one held, so a late unbind of an
        // old Finder cannot wipe a newer one.
        if(this.finder == finder) {
            this.finder = null;
        }
    }
}
