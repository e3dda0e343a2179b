/*
 * Template base for JSON API servlets. GET, POST and DELETE all run handleGetOrPost, which calls
 * the subclass's validate, then handleRequest, then getApiResponse, in that order. The subclass
 * must have an ApiResponse ready by the time getApiResponse is called. Its status receives the
 * elapsed milliseconds, and the whole object is serialized with Gson and written with that
 * status's own code. A DoxApiException becomes a 412 JSON response; any other exception becomes a
 * 400 error.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.response.GenericApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.exception.DoxApiException;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DoxAbstractApiServlet extends SlingAllMethodsServlet {

  private final Logger LOG = LoggerFactory.getLogger(DoxAbstractApiServlet.class);

  public static final String CONTENT_TYPE_JSON = "application/json";

  /**
   * Does the work and must leave its result where the following getApiResponse call on the same
   * request can find it.
   */
  protected abstract void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws Exception;

  protected abstract ApiResponse getApiResponse();

  /**
   * Signals bad input by throwing; a DoxApiException is answered with 412, anything else with 400.
   */
  protected abstract void validate(SlingHttpServletRequest req);

  @Override
  protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp)
      throws ServletException, IOException {
    handleGetOrPost(req, resp);
  }

  @Override
  protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
    handleGetOrPost(req, resp);
  }

  @Override
  protected void doDelete(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
    handleGetOrPost(req, resp);
  }

  protected void handleGetOrPost(SlingHttpServletRequest req, SlingHttpServletResponse resp)
      throws ServletException, IOException {

    Gson gson = new Gson();
    String result = "{}";
    try {
      // The timing covers validation and handling but not serialization; for example, start 1000
      // and end 1250 record 250.
      final long start = System.currentTimeMillis();

      // Validate
      validate(req);

      // Handle
      handleRequest(req, resp);

      // Process response
      final long end = System.currentTimeMillis();
      ApiResponse apiResponse = getApiResponse();
      // If the subclass left no response, this throws and the request falls into the generic 400
      // branch.
      apiResponse.getStatus().setTime(end - start);

      result = gson.toJson(apiResponse);

      LOG.debug("API Response: '{}'", result);
      // The HTTP code comes from the response object's status, so the subclass decides it.
      writeJsonResponse(resp, result, apiResponse.getStatus().getStatus());

    } catch (DoxApiException e) {

      LOG.error("Request failed", e);
      // The exception message becomes the message of the 412 status body.
      result = gson.toJson(new GenericApiResponse(StatusUtils.getStatus412(e.getMessage())));
      writeJsonResponse(resp, result, HttpServletResponse.SC_PRECONDITION_FAILED); // 412

    } catch(Exception e) {
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to process the request");
      LOG.warn("Error occurred in request", error, e);
      ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
          "application/json;charset=utf-8");
		}
  }

  protected void writeJsonResponse(SlingHttpServletResponse resp, String json, int httpStatus)
      throws ServletException, IOException {
    // Status and type are set before the body is written, since writing can commit the response.
    resp.setStatus(httpStatus);
    resp.setContentType("application/json");
    resp.getWriter().println(json);
  }

}
