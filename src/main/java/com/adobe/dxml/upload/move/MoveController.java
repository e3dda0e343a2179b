/*
 * Handles POST requests that move one or more repository files into a destination folder. The
 * destination and file parameters are validated in order, and the first failure is answered with
 * 400. Valid requests go to the injected MoveService, whose FileMoveDto result is written as JSON.
 * A PathNotFoundException from the service becomes a 400 carrying its own message, and any other
 * repository error becomes a 500.
 */
package com.adobe.dxml.upload.move;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.move.dto.FileMoveDto;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/file/move")

public class MoveController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(MoveController.class);

    /**
     * Set by the component runtime through bindMoveService and cleared through unbindMoveService.
     */
    @Reference
    MoveService moveService;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ResourceResolver resolver = request.getResourceResolver();
        String destination = request.getParameter("destination");
        // Each file value is the repository path of a node to move, e.g.
        // file=/content/a.xml&file=/content/b.xml, not a bare name.
        String[] files = request.getParameterValues("file");

        response.setContentType("application/json;charset=utf-8");
        DxmlApiError dxmlApiError = null;
        // Only the destination's form is checked here; whether it and each file exist is checked
        // by MoveService.
        if (destination == null || destination.isEmpty()) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Move target destination missing");
        } else if (!destination.startsWith("/")) {
            dxmlApiError =
                new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Move target destination should be a absolute "
                    + "path");
        } else if (files == null || files.length == 0) {
            dxmlApiError =
                new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "File details to be moved are missing");
        }
        if (dxmlApiError != null) {
            log.info("Invalid request parameters {}", dxmlApiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            return;
        }

        try {
            FileMoveDto fileMoveDto = moveService.moveFiles(destination, files, resolver);

            response.getWriter().write(new Gson().toJson(fileMoveDto));
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (PathNotFoundException e) {
            // The service's message names what is missing, either the target folder or the
            // specific file path, so it is passed through to the client.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
            log.info("Error: {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in moving files");
            log.error("Error in moving files {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    protected void bindMoveService(MoveService moveService) {
        this.moveService = moveService;
    }

    /**
     * Clears the field only when the departing service is the one held, so an unbind arriving
     * after a newer bind does not drop the newer one.
     */
    protected void unbindMoveService(MoveService moveService) {
        if (this.moveService == moveService) {
            this.moveService = null;
        }
    }
}
