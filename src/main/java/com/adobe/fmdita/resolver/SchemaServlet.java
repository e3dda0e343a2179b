/*
 * Answers POST requests with the JSON form of the schema a document uses. It resolves the document
 * node from the file parameter and follows a version copy back to its live path when possible. It
 * then passes the public and system ids, with that node, to Schema2JsonUtil and returns the result
 * gzip-compressed. Any failure along the way becomes a 400 reply carrying a technical-error
 * message.
 */
package com.adobe.fmdita.resolver;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.ServerException;
import java.util.zip.GZIPOutputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet takes a DTD or XSD schema, converts
 * it into a JSON and then sends it to the client
 *
 */
@SlingServlet(paths = "/bin/xsd2json", methods = "POST", metatype = false)
public class SchemaServlet extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    Schema2JsonUtil schema2Json;

    private static final String CQ_PARENTPATH = "cq:parentPath";

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServerException, IOException {
        try {
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            String publicId = request.getParameter("publicId");
            String systemId = request.getParameter("systemId");

            String pathFromRequest = request.getParameter("file");
            // The file value is resolved to a node path when possible; otherwise it is used as
            // given.
            String path = getPathToFile(pathFromRequest, session);

            // For a node in version storage the path moves to its jcr:content child. When that
            // child records cq:parentPath, the live document's path is used instead, so the
            // profile lookup sees the original location.
            if (path.startsWith("/jcr:system/jcr:versionStorage")) {
                path = path + "/jcr:content";
                Node jcrNode = session.getNode(path);
                if (jcrNode.hasProperty(CQ_PARENTPATH))
                    path = jcrNode.getProperty(CQ_PARENTPATH).getValue().toString();
            }

            if (path == null)
                throw new Exception("Exception - file path parameter missing in XHR request");

            // Missing ids are passed on as empty strings rather than null.
            if (publicId == null)
                publicId = "";

            if (systemId == null)
                systemId = "";

            String output = schema2Json.getSchemaJSON(publicId, systemId, ((Session) request.getResourceResolver()
                    .adaptTo(Session.class)).getNode(path));

            // An empty result is treated as a failure, and the catch below reports it like any
            // other error.
            if (output.length() == 0)
                throw new Exception("No elements found.");

            response.setStatus(200);
            // Clients may cache the reply for 300 seconds.
            response.setHeader("Cache-Control", "max-age=300");
            response.setHeader("Content-Encoding", "gzip");
            response.setContentType("application/json;charset=utf-8");

            // The whole body is compressed in memory first so that Content-Length can give the
            // exact compressed size. Closing the gzip stream in the try block writes its trailer
            // before the bytes are taken.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(output.getBytes("UTF-8"));
            }
            byte[] gzipRes = out.toByteArray();
            response.setContentLength(gzipRes.length);
            response.getOutputStream().write(gzipRes);
        } catch (Exception ex) {
            // Every exception, including repository and conversion errors, ends here with status
            // 400 and the error object's text as the body.
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in Schema to Json");
            log.warn("Error: Unable to execute doPost in translation due to {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(),
                    "application/json;charset=utf-8");
        }
    }

    private String getPathToFile(String path, Session session) throws RepositoryException {
        // ReferenceFactory maps the request value to a reference; a null node means nothing was
        // found, and the raw value is kept.
        Node srcNode = ReferenceFactory.getInstance().getReference(null, path).getNode(session);
        if (srcNode != null)
            return srcNode.getPath();
        else
            return path;
    }

    protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
        this.schema2Json = schema2Json;
    }

    protected void unbindSchema2Json(Schema2JsonUtil schema2Json) {
        if (this.schema2Json == schema2Json) {
            this.schema2Json = null;
        }
    }
}
