/*
 * Reports post-processing status for a batch of repository files. The POST body must be a JSON
 * object whose filePaths array holds at most 100 entries. The array and the requester's JCR
 * session go to PostProcessStatusService, and the returned DTO list is serialized with Gson as a
 * UTF-8 JSON array. Malformed JSON or a missing filePaths array gives 400; more than 100 paths
 * gives 413 with no body.
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.postprocess.PostProcessStatusDTO;
import com.adobe.fmdita.postprocess.PostProcessStatusService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
    paths = {"/bin/fmdita/postprocess-status"},
    methods = {"POST"}
)
public class PostProcessStatusServlet extends SlingAllMethodsServlet {

    private static final Logger logger = LoggerFactory.getLogger(PostProcessStatusServlet.class);

    @Reference
    PostProcessStatusService postProcessStatusService;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            final Gson gson = new Gson();

            // Lines are joined without separators, which keeps valid JSON valid, since raw line
            // breaks can only appear between tokens.
            String requestData = request.getReader().lines().collect(Collectors.joining());
            JSONObject json = new JSONObject(requestData);
            JSONArray paths = json.getJSONArray("filePaths");
            // Example: 100 paths are accepted and 101 are rejected; the check runs before any
            // session is obtained, so an oversized batch never reaches the repository.
            if (paths.length() > 100) {
                response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                return;
            }
            ResourceResolver resolver = request.getResourceResolver();
            Session session = resolver.adaptTo(Session.class);
            List<PostProcessStatusDTO> dtoList = postProcessStatusService.getProcessStatusDTOList(paths, session);
            String output = gson.toJson(dtoList);
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().print(output);

        } catch (JSONException e) {
            // Only JSON errors are handled here; exceptions from the service propagate to the
            // container.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // Logs the request object, not the body.
            logger.warn("Bad Request at PostProcessStatusServlet: {}", request);
        }
    }

    @SuppressWarnings("unused")
    protected void bindPostProcessStatusService(PostProcessStatusService postProcessStatusService) {
        // Injected binding for the service field read in doPost.
        this.postProcessStatusService = postProcessStatusService;
    }

    @SuppressWarnings("unused")
    protected void unbindPostProcessStatusService(PostProcessStatusService postProcessStatusService) {
        // Clears the field only if the departing instance is the one bound.
        if (this.postProcessStatusService == postProcessStatusService) {
            this.postProcessStatusService = null;
        }
    }


}
