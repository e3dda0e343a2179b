/*
 * Handles POST requests at a fixed Sling path that copy repository content from one path to
 * another using the requesting user's JCR session. It checks the sourcePath and targetPath
 * parameters first and answers 400 with a DxmlApiError body on the first problem found; only then
 * does it hand the copy to the injected CopyService. Repository exceptions from the copy become
 * status codes: a missing path or an existing item gives 400 with the exception message, and any
 * other repository failure gives 500 with a generic message.
 */
package com.adobe.aem.guides.servlet;

import com.adobe.aem.guides.service.CopyService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;

import java.io.IOException;

import javax.jcr.ItemExistsException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths="/bin/aem/guides/copy", methods = "POST", metatype = false)
public class CopyServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(CopyServlet.class);

    @Reference
    CopyService copyService;

    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {

        Session session = req.getResourceResolver().adaptTo(Session.class);
        String sourcePath = req.getParameter("sourcePath");
        String targetPath = req.getParameter("targetPath");

        // The content type is set before any branch, so error bodies and the empty success
        // response both carry it.
        resp.setContentType("application/json;charset=utf-8");
        DxmlApiError dxmlApiError = null;
        // The checks run in order and only the first failure is reported; for example, a missing
        // sourcePath together with a relative targetPath yields just "Source path missing".
        if(sourcePath==null || sourcePath.isEmpty()){
             dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Source path missing");
        }
        else if(!sourcePath.startsWith("/")){
             dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Source path should be an absolute path");
        }
        else if(targetPath==null || targetPath.isEmpty()) {
             dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Target path missing");
        } else if(!targetPath.startsWith("/")){
             dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Target path should be an absolute path");
        }

        if(dxmlApiError!=null){
            log.info("Invalid request parameters {}", dxmlApiError);
            resp.setStatus(400);
            resp.getWriter().write(dxmlApiError.toString());
            return;
        }

        try {
            // Success writes no body; the caller sees status 200 only.
            copyService.copy(session, sourcePath, targetPath);
            resp.setStatus(200);
        } catch (PathNotFoundException e) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
                log.error("Error in copying {} ", dxmlApiError, e);
                resp.setStatus(400);
                resp.getWriter().write(dxmlApiError.toString());
            }catch (ItemExistsException e){
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
                log.error("Error in copying {} ", dxmlApiError, e);
                resp.setStatus(400);
                resp.getWriter().write(dxmlApiError.toString());
            }
            catch (RepositoryException e) {
                // The generic message keeps repository details out of the response; they go only
                // to the log through the exception argument.
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in copying");
                log.error("Error in copying {} ", dxmlApiError, e);
            resp.setStatus(500);
            resp.getWriter().write(dxmlApiError.toString());
        }
    }
    protected void bindCopyService(CopyService copyService) { this.copyService = copyService;}

    /**
     * The reference is cleared only if it is the same instance being unbound, so unbinding an old
     * service after a new one is bound keeps the new one.
     */
    protected void unbindCopyService(CopyService service){
        if(copyService == service){
            this.copyService = null;
        }
    }
}
