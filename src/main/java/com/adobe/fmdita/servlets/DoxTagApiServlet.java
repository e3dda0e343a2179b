/*
 * Tag API at /bin/dxml/tags, built on the abstract API servlet. POST reads a multipart field named
 * json into an ApiTagRequest and passes it to the tag service to create or update tags. GET asks
 * the tags service for all tags through the request's TagManager and wraps the map in a 200
 * response. handleRequest stores its result in a per-thread slot, which the base class reads back
 * through getApiResponse right afterwards.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.ApiGetTagsResponse;
import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.exception.DoxApiException;
import com.adobe.fmdita.service.DoxTagService;
import com.adobe.fmdita.service.TagsService;
import com.day.cq.tagging.TagManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class,
           property = { "service.description=DXML Tag API", "sling.servlet.paths=/bin/dxml/tags", "sling.servlet.methods=POST",
               "sling.servlet.methods=GET" })
public class DoxTagApiServlet extends DoxAbstractApiServlet {
  private final Logger LOG = LoggerFactory.getLogger(DoxTagApiServlet.class);

  public static final String MULTIPART_FORM_FIELD_JSON = "json";

  // The servlet is shared by all requests, so each request thread holds its own response until
  // it is read back.
  private final ThreadLocal<ApiResponse> apiResponse = new ThreadLocal<>();
  // Creates or updates tags for POST requests.
  @Reference
  private DoxTagService tagService;

  // Lists tags for GET requests only.
  @Reference
  private TagsService getTagService;

  @Override
  protected void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws Exception {
    // Only POST and GET are registered for this path; any other method that reaches here throws,
    // and the base class answers 412.
    switch (req.getMethod()) {
      case "POST":
        ApiTagRequest tagRequest = parsePostTagRequest(req);
        setApiResponse(tagService.createOrUpdateTags(req.getResourceResolver(), tagRequest));
        break;
      case "GET":
        // The TagManager is adapted from the requester's resolver, so the listing reflects what
        // that user can read.
        Map<String, String> tagList =  getTagService.fetchAllTags(req.getResourceResolver().adaptTo(TagManager.class));
        ApiGetTagsResponse apiResponse = new ApiGetTagsResponse();
        apiResponse.setStatus(StatusUtils.getStatus200());
        apiResponse.setTagsList(tagList);
        setApiResponse(apiResponse);
        break;
      default:
        throw new DoxApiException("Method not supported");
    }
  }

  @Override
  protected ApiResponse getApiResponse() {
    // Returns the response that handleRequest stored for the current thread.
    return apiResponse.get();
  }

  @Override
  protected void validate(SlingHttpServletRequest req) {
  }

  private ApiTagRequest parsePostTagRequest(SlingHttpServletRequest req) throws IOException,
      ServletException {

    try {

      // A missing json part returns null, and the failure that follows is caught below.
      Part jsonPart = req.getPart(MULTIPART_FORM_FIELD_JSON);
      GsonBuilder builder = new GsonBuilder();
      Gson gson = builder.create();

      // Uses the request's declared encoding, or UTF-8 if none was sent.
      String encoding = req.getCharacterEncoding();
      // Falls back to UTF-8 when the request declares no encoding.
      Reader reader = new InputStreamReader(jsonPart.getInputStream(), encoding != null ? encoding : "UTF-8");
      return gson.fromJson(reader, ApiTagRequest.class);

    } catch (Exception e) {
      LOG.error("Unable to parse tag JSON", e);
      // Every parsing failure, including a missing part or an unknown charset, is reported as a
      // DoxApiException, so the base class answers 412.
      throw new DoxApiException("Unable to parse tag JSON");
    }
  }

  private void setApiResponse(ApiResponse apiResponse) {
    this.apiResponse.set(apiResponse);
  }

}
