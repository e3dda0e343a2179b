/*
 * Handles POST requests that ask, for a folder and a list of file names, which name each file
 * could take in that folder without clashing. Parameters are checked first, and a failing check is
 * answered with 400 and the error's text. Otherwise each name goes through NodeUtils against the
 * folder node, and the old and new name pairs are returned as JSON. A missing folder gives 400 and
 * other repository errors give 500.
 */
package com.adobe.dxml.upload.filename;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.filename.dto.FileNameDto;
import com.adobe.dxml.upload.filename.dto.FileNamesDto;
import com.adobe.fmdita.common.NodeUtils;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/file/namegenerator")
public class UniqueNameGeneratorController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(UniqueNameGeneratorController.class);

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ResourceResolver resolver = request.getResourceResolver();
        // The folder comes from a single parameter and the names from the repeated file parameter,
        // e.g. folder=/content/docs&file=a.xml&file=b.xml.
        String folder = request.getParameter("folder");
        String[] files = request.getParameterValues("file");

        response.setContentType("application/json;charset=utf-8");
        FileNamesDto fileNamesDto = new FileNamesDto();
        DxmlApiError dxmlApiError = null;
        // Checks run in order and only the first failure is reported, so a request missing both
        // folder and files gets "Folder details missing".
        if (folder == null || folder.isEmpty()) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder details missing");
        } else if (!folder.startsWith("/")) {
            dxmlApiError =
                new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder value should be an absolute path");
        } else if (files == null || files.length == 0) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "File details missing");
        }
        if (dxmlApiError != null) {
            log.info("Invalid request parameters {}", dxmlApiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            return;
        }

        try {
            Session session = resolver.adaptTo(Session.class);
            // Throws PathNotFoundException when no node exists at the folder path, which the first
            // catch turns into a 400.
            Node folderNode = session.getNode(folder);

            String newName;
            for (String file : files) {
                newName = NodeUtils.getUniqueNodeNameWithExtension(folderNode, file);
                fileNamesDto.add(new FileNameDto(file, newName));
            }

            response.setStatus(HttpServletResponse.SC_OK);
            // Gson writes the filenames field, so the body looks like
            // {"filenames":[{"oldName":"a.xml","newName":"..."}]} with entries in request order.
            response.getWriter().write(new Gson().toJson(fileNamesDto));
        } catch (PathNotFoundException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder missing");
            log.info("Invalid request {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in generating new names");
            log.error("Error in file name generation {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

}
