/*
 * Serves POST requests that ask which repository items can be deleted. It reads a
 * semicolon-separated list of paths and hands them, with the caller's JCR session, to
 * ReferenceQueryService. It then writes the resulting ReferenceInformation back as JSON. OSGi
 * injects and withdraws the service reference through the bind and unbind methods.
 */
package com.adobe.fmdita.query.controller;

import com.adobe.fmdita.query.dto.ReferenceInformation;
import com.adobe.fmdita.query.service.ReferenceQueryService;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths="/bin/fmdita/query/references",methods={"POST"})
public class ReferenceQueryController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(ReferenceQueryController.class);

    @Reference
    private ReferenceQueryService referenceQueryService;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        log.info("Received request to get safe delete report");
        // The items parameter is URL-decoded as UTF-8 and split on semicolons, so a value of
        // /content/dam/a;/content/dam/b becomes two paths; the service strips a trailing slash
        // from each one.
        String itemString = request.getParameter("items");
        itemString = URLDecoder.decode(itemString, "UTF-8");
        String[] items = itemString.split(";");
        // The session belongs to the requesting user, so reference lookups and node checks run
        // with that user's repository access.
        Session session = request.getResourceResolver().adaptTo(Session.class);
        ReferenceInformation referenceInformation = null;
        try {
            referenceInformation = referenceQueryService.getFileReferenceDetailsForDeleteOperation(items, session);
        } catch (ServiceException e) {
            log.info("Error from service while generating reference data", e);
            response.sendError(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error in generating file reference. Please check the logs for more details");
        }
        Gson gson = new Gson();

        response.setHeader("Content-Type", "application/json");
        // Gson serializes the backward references, the unreferenced paths and both counts; the
        // service fills the counts in just before it returns.
        response.getWriter().write(gson.toJson(referenceInformation));
    }

    protected void bindReferenceQueryService(ReferenceQueryService referenceQueryService) {
        this.referenceQueryService = referenceQueryService;
    }

    protected void unbindReferenceQueryService(ReferenceQueryService referenceQueryService) {
        // The field is cleared only when the departing service is the one currently held, so a
        // replacement that was bound first is kept.
        if (this.referenceQueryService == referenceQueryService) {
            this.referenceQueryService = null;
        }
    }
}
