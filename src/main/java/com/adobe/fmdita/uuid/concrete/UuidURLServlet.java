/*
 * Sling servlet that answers GET on a fixed path by resolving a uuid parameter to a repository
 * path and redirecting to a UI page for it. The UUID becomes a reference through ReferenceFactory
 * and is then converted with PathConverter. A missing parameter writes status 432, an unresolved
 * UUID writes 404, and any other exception writes 400, each with a JSON error body. The optional
 * target parameter selects the page, and xmlEditorConfig, set through the bind and unbind methods,
 * is read only for DITA maps opened with the EDITOR target.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.ServerException;

import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET /bin/fmdita/urlresolver?uuid=<some-uuid>
 */
@SlingServlet(
        paths = {"/bin/fmdita/urlresolver"
        },
        methods = {"GET"},
        metatype = false
)
public class UuidURLServlet extends SlingAllMethodsServlet {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    XmlEditorConfigService xmlEditorConfig;
    
    @Override
    protected void doGet(final SlingHttpServletRequest request,
            final SlingHttpServletResponse response) throws ServerException, IOException, ServletException {
        try {
            // The session comes from the request's resource resolver and is used for the path
            // conversion.
            Session session = request.getResourceResolver().adaptTo(Session.class);
            final String uuid = request.getParameter("uuid");
            if (uuid == null) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Uuid parameter is absent.");
                logger.warn("Error: Uuid parameter is absent.");
                ResponseUtils.updateStatusOfResponse(response,432,error.toString(),"application/json;charset=utf-8");
                return;
            }
            String target = request.getParameter("target");
            // A missing or blank target becomes "default", which matches no named case and so
            // takes the default branch of getURL.
            if(StringUtils.isBlank(target)) {
                target="default";
            }
            PathConverter pc = PathConverter.getinstance(session);
            com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, uuid);
            // The reference is built with a null source, and the path converter yields null when
            // no path is found, which leads to the 404 branch.
            ref = ref.accept(pc);
            if (ref == null) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Resource with uuid " + uuid + " not found.");
                logger.warn("Error: Resource with uuid  {} not found.", uuid);
                ResponseUtils.updateStatusOfResponse(response, 404, error.toString(), "application/json;charset=utf-8");
            } else {
                String url = getURL(ref.getResourcePath(),target);
                logger.debug("Redirect to url {}", url);
                response.sendRedirect(url);
            }
        }
        catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in URL resolver");
            logger.warn("Error: {}",error,e);
            ResponseUtils.updateStatusOfResponse(response,400,error.toString(),"application/json;charset=utf-8");
        }
    }
    
    private String getURL(final String url,String target) throws Exception {
        // The path is encoded once, and every branch appends the encoded value to its page.
        final String encodedUrl =  PathUtils.encodeURIComponent(url, StandardCharsets.UTF_8.toString());
        
        // Targets are compared case-sensitively, so "preview" falls to the default branch.
        switch(target) {
            case "PREVIEW" : return "/assetdetails.html" + encodedUrl;
            
            case "EDITOR" : {
                if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(url))) {
                    // The old map editor is used only when the config value is explicitly false; a
                    // missing value converts to true, so maps then open in the XML editor page.
                    if(url.endsWith(".ditamap") && !PropertiesUtil.toBoolean(xmlEditorConfig.getConfig("fmdita.hide.oldmapeditor"), true)) {
                        return "/libs/fmdita/ditamapeditor/core/editor.html?path=" + encodedUrl;
                    }
                    return "/libs/fmdita/clientlibs/xmleditor/page.html?src=" + encodedUrl;     
                }
                // Non-DITA files open in the asset edit page.
                return "/mnt/overlay/dam/gui/content/assets/assetedit.html" + encodedUrl;
            }
            default: {
                // With the default target, a ditamap opens the report page and any other file
                // opens the asset details page.
                if(url.endsWith(".ditamap")) {
                    return "/libs/fmdita/report/report.html" + encodedUrl;
                }
                return "/assetdetails.html" + encodedUrl;
            }
        }
    }

    protected void bindXmlEditorConfig(XmlEditorConfigService xmlEditorConfig) {
        this.xmlEditorConfig = xmlEditorConfig;
    }
    protected void unbindXmlEditorConfig(XmlEditorConfigService service) {
        // The reference is cleared only if the same service instance is being unbound, so a late
        // unbind of an old service keeps a newer binding.
        if (this.xmlEditorConfig == service) {
            this.xmlEditorConfig = null;
        }
    }
}
