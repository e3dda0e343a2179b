/*
 * Handles a POST that uploads one asset. It validates the folder, fileName and the fileData or
 * file parameters, URL-decodes the names, and passes them in an AssetUploadDto to
 * AssetUploadService.uploadFile, which works with the requester's own resolver. The path the
 * service returns is written back as the response body. Validation failures, a blank returned path
 * and each exception type the service can throw are turned into a DxmlApiError body, with a status
 * chosen per failure.
 */
package com.adobe.dxml.upload.wrapper.api;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.wrapper.api.dto.AssetUploadDto;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = "POST", paths = "/bin/fmdita/asset/upload",  metatype = false)
public class AssetUploadServelet extends SlingAllMethodsServlet {
    private final static Logger LOG = LoggerFactory.getLogger(AssetUploadServelet.class);

    @Reference AssetUploadService assetUploadService;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        // Holds the validation failure. Each failing check below replaces it, so when several
        // checks fail only the last one's message is sent. For example, a request with folder and
        // fileName both blank but with data present reports "fileName is empty".
        DxmlApiError dxmlApiError = null;

        try {
            ResourceResolver resolver = request.getResourceResolver();
            Session session = resolver.adaptTo(Session.class);
            String fileName = request.getParameter("fileName");
            String folder = request.getParameter("folder");
            RequestParameter dataparam = request.getRequestParameter("fileData");
            RequestParameter reqParam = request.getRequestParameter("file");

            if (StringUtils.isBlank(folder)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "folder path is empty");
            }
            if (StringUtils.isBlank(fileName)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "fileName is empty");
            }

            // The blank check comes first so that decode is never called with a null folder. The
            // decoded value is what gets checked: a folder sent as %2Fcontent%2Fdam is looked up
            // as /content/dam.
            if (!StringUtils.isBlank(folder) && !session.nodeExists(URLDecoder.decode(folder, StandardCharsets.UTF_8.toString()))) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "folder path does not exist");
            }
            // Either the fileData text or the multipart file is enough. The service prefers
            // fileData when both are sent.
            if (dataparam == null && reqParam == null) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "no data stream or file received to be uploaded");
            }

            if (dxmlApiError != null) {

                LOG.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }

            // Both values are decoded from the raw parameters here, matching the decoded folder
            // that the existence check used.
            folder = URLDecoder.decode(folder, StandardCharsets.UTF_8.toString());
            fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.toString());

            AssetUploadDto assetUploadDto = new AssetUploadDto(dataparam, reqParam, folder, fileName);
            String filePath = this.assetUploadService.uploadFile(assetUploadDto, resolver);

            // A blank path from the service is treated as a failure, with CODE_ERROR and 400
            // rather than a success.
            if (!StringUtils.isBlank(filePath)) {
                response.setContentType("application/json;charset=utf-8");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(filePath);
                return;
            } else {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "invalid file path received after upload file");
                LOG.info("invalid file path received after upload file {}", dxmlApiError );
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }

        } catch (DxmlInvalidResourceException e) {
            // Thrown by the service when the file's base name fails the import node-name check,
            // and reported as 400.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in uploading asset as the file name contains invalid characters" + e.getMessage() );
            LOG.warn("Error in uploading asset as the file name contains invalid characters {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());

        } catch (IllegalAccessException e) {
            // Thrown when the target file is locked and configuration does not allow a checked-out
            // file to be overwritten. This is the only failure answered with 403.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in uploading asset as the file is checked out and cannot be overwritten" + e.getMessage() );
            LOG.warn("Error in uploading asset as the file is checked out and cannot be overwritten {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write(dxmlApiError.toString());

        } catch (IOException e) {
            // Covers failures while reading the fileData or file stream.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in uploading asset as inputstream was invalid" + e.getMessage() );
            LOG.warn("Error in uploading asset as inputstream was invalid {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());

        } catch (RepositoryException e) {
            // The service rewraps every failure of create, overwrite and move as
            // RepositoryException, so those also end here with 400. A nodeExists failure during
            // validation lands here too.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in uploading asset" + e.getMessage() );
            LOG.warn("Error in uploading asset {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());

        } catch (Exception e) {
            // Any exception not caught above is answered with 500.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in uploading asset" + e.getMessage() );
            LOG.warn("Error in uploading asset {} ", dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());

        }
    }

    /**
     * {@link AssetUploadService} using here
     *
     */
    protected void bindAssetUploadService(AssetUploadService assetUploadService) {
        this.assetUploadService = assetUploadService;
    }

    /**
     * Clears the reference only when the departing service is the one held, so a later bind is not
     * undone.
     */
    protected void unbindAssetUploadService(AssetUploadService assetUploadService) {
        if( this.assetUploadService == assetUploadService ){
            this.assetUploadService = null;
        }
    }
}
