/*
 * Serves a read-only GET endpoint that reports the installed package's status as JSON. It asks the
 * injected DxmlPackageDetailsService for the build properties stored in the repository and for the
 * active and inactive bundle names. It copies them into a DxmlStatusDto together with two
 * Environment flags and serializes the result with Gson. A RepositoryException from the property
 * lookup becomes a 500 response carrying a DxmlApiError string instead of the JSON report.
 */
package com.adobe.dxml.status;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.status.dto.DxmlStatusDto;
import com.adobe.dxml.status.service.DxmlPackageDetailsService;
import com.adobe.fmdita.common.Environment;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Properties;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/pkgStatus")
public class DxmlPackageDetailsController extends SlingSafeMethodsServlet {
    private static final Logger logger = LoggerFactory.getLogger(DxmlPackageDetailsController.class);

    /**
     * Set by the OSGi runtime through bindService and unbindService, and doGet assumes it is bound
     * when a request arrives.
     */
    @Reference
    DxmlPackageDetailsService service;

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ResourceResolver resolver = request.getResourceResolver();
        // The session is adapted from the request's own resolver, so the properties node is read
        // with the requesting user's repository access.
        Session session = resolver.adaptTo(Session.class);
        DxmlStatusDto dxmlStatusDto = new DxmlStatusDto();

        try {
            Properties properties = service.getDxmlPackageProperties(session);

            // Values are trimmed before storing, so a line "version = 1.2 " yields "1.2":
            // Properties.load drops the leading blank of a value but keeps trailing ones.
            for(Object el : properties.keySet()){
                String key = (String) el;
                dxmlStatusDto.addKeyValue(key, properties.get(key).toString().trim());
            }

            // Each service call returns a fresh list, and the method references append every name
            // in the order the framework reported the bundles.
            service.getDxmlActiveBundles().forEach(dxmlStatusDto::addActiveBundle);
            service.getDxmlInactiveBundles().forEach(dxmlStatusDto::addInactiveBundle);

            dxmlStatusDto.setCloud(Environment.isCLOUD());
            dxmlStatusDto.setUuid(Environment.isUUID());

            response.getWriter().write(new Gson().toJson(dxmlStatusDto));
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (RepositoryException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in generating dxml status report. Please contact Example Vendor support");
            logger.error("Error in checking DXML Status {}", error, e);
            response.getWriter().write(error.toString());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected void bindService(DxmlPackageDetailsService service) {
        this.service = service;
    }

    protected void unbindService(DxmlPackageDetailsService service) {
        // The field is cleared only when the instance being unbound is the one currently held, so
        // a replacement bound earlier is kept.
        if (this.service == service) {
            this.service = null;
        }
    }
}
