/*
 * Handles a POST that asks which of a list of file names would conflict with existing content in a
 * target folder. The request must carry a non-empty absolute "folder" parameter and at least one
 * "file" parameter; otherwise the servlet answers 400 with a DxmlApiError. Valid requests go to
 * FileConflictsService, whose FileImportDetailsDto is returned as JSON with status 200, while a
 * RepositoryException gives 500. On activation the servlet reads the uuid.regex setting and passes
 * it to ReferenceFactory, which the service also uses when it builds references.
 */
package com.adobe.dxml.upload.conflicts;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.conflicts.dto.FileImportDetailsDto;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.mime.MimeTypeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/import/conflicts")
public class FileConflictsController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(FileConflictsController.class);

    @Reference
    transient MimeTypeService mimeTypeService;

    @Reference
    transient ConfigManagerUtil configManager;

    @Reference
    transient FileConflictsService fileConflictsService;

    @Activate
    protected void activate() {
        // A missing setting becomes an empty array rather than null.
        String[] arr = PropertiesUtil.toStringArray(configManager.getConfig("uuid.regex"), new String[]{});
        // This is a static call, so the setting is not tied to this servlet instance.
        ReferenceFactory.setUuidRegex(arr);
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ResourceResolver resolver = request.getResourceResolver();
        String folder = request.getParameter("folder");
        // Returns every "file" value, so file=a.dita&file=b.dita yields two names, and returns
        // null when the parameter is absent.
        String[] files = request.getParameterValues("file");

        DxmlApiError dxmlApiError = null;
        // Set before validation so that both the error body and the success body are sent as JSON.
        response.setContentType("application/json;charset=utf-8");

        // The checks run in order and the first failure wins: folder "docs" with no file parameter
        // reports the absolute-path error, not the missing file list.
        if (folder == null || folder.isEmpty()) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Upload destination missing");
        } else if (!folder.startsWith("/")) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Upload destination should be an absolute path");
        } else if (files == null || files.length == 0) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Upload file-list missing");
        }

        if (dxmlApiError != null) {
            log.info("Invalid request parameters {}", dxmlApiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            // Stopping here keeps invalid input away from the service.
            return;
        }

        try {
            FileImportDetailsDto fileImportDetails = fileConflictsService.findConflicts(folder, files, resolver);

            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(new Gson().toJson(fileImportDetails));
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in analysing file conflicts");
            log.warn("Error: {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    /**
     * Same guard as the other unbind methods: the field is cleared only when the outgoing instance
     * is the one held.
     */
    protected void unbindMimeTypeService(MimeTypeService service) {
        if (this.mimeTypeService == service) {
            this.mimeTypeService = null;
        }
    }

    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(ConfigManagerUtil util) {
        if (this.configManager == util) {
            this.configManager = null;
        }
    }

    protected void bindFileConflictsService(FileConflictsService fileConflictsService) {
        this.fileConflictsService = fileConflictsService;
    }

    protected void unbindFileConflictsService(FileConflictsService service) {
        if (this.fileConflictsService == service) {
            this.fileConflictsService = null;
        }
    }
}
