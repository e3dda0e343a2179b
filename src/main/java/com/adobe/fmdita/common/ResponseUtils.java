/*
 * Helpers that set the status, content type and body of a Sling response. The JSON helpers send
 * the given string as the body with the content type from RESPONSE_MAP. sendErrorResponse with two
 * arguments hands a 400 to the container's sendError instead. Both updateStatusOfResponse
 * overloads delegate to updateStatusOfHttpResponse. That method tries to read msg as a
 * DxmlApiError and sends only its error message, or the raw msg when that read fails. If writing
 * fails, it falls back to a TECHNICAL_ERROR body with status 400.
 */
package com.adobe.fmdita.common;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {

    public enum ResponseType {
        JSON
    }

    final static Gson gson = new Gson();

    /**
     * JSON is the only mapped type, and its content type carries a UTF-8 charset.
     */
    public static final Map<ResponseType, String> RESPONSE_MAP = Collections.singletonMap(ResponseType.JSON, "application/json;charset=utf-8");

    private static final Logger log = LoggerFactory.getLogger(ResponseUtils.class);

    private ResponseUtils() {

    }


    public static void sendSuccessResponse(SlingHttpServletResponse response, String data) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        // println adds a line separator after data, unlike the write call in the three-argument
        // sendSuccessResponse.
        response.getWriter().println(data);
    }

    public static void sendErrorResponse(SlingHttpServletResponse response, String data, int code) throws IOException {
        response.setStatus(code);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        response.getWriter().println(data);
    }

    /**
     * Whatever status code is passed in is set, and the body is written without a trailing line
     * separator.
     */
    public static void sendSuccessResponse(SlingHttpServletResponse response, int responseCode, String msg) throws IOException {
        response.setStatus(responseCode);
        response.setContentType(RESPONSE_MAP.get(ResponseType.JSON));
        response.getWriter().write(msg);
    }

    public static void sendErrorResponse(SlingHttpServletResponse response, String msg) {
        try {
            // sendError lets the container build the error body, so no JSON content type is set; a
            // failure here is only logged.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
        } catch (Exception e) {
            log.warn("Error: sending response", e);
        }
    }

    public static void updateStatusOfResponse(SlingHttpServletResponse response, int responseCode, String msg, String responseType,Boolean logWarning){
        updateStatusOfHttpResponse(response,responseCode,msg,responseType,logWarning);
    }

    public static void updateStatusOfResponse(SlingHttpServletResponse response,int responseCode,String msg,String responseType){
        // Logs a warning on every call.
        updateStatusOfHttpResponse(response,responseCode,msg,responseType,true);
    }

    /*
            Method Signature same as updateStatusOfResponse , but supports the Http status codes based DxmlApiError parsing.
     */
    public static void updateStatusOfHttpResponse(SlingHttpServletResponse response, int responseCode, String msg, String responseType, Boolean logWarning){

        try{

            String errorMessage;
            try {

                // For a JSON object, Gson fills a DxmlApiError and only its message is sent. For
                // plain text, Gson throws JsonSyntaxException and the text is sent as is. A null
                // msg makes fromJson return null, so the next line throws and the outer catch
                // handles it.
                DxmlApiError apiError =  gson.fromJson(msg,DxmlApiError.class);
                errorMessage = apiError.getErrorMessage();
            } catch (JsonSyntaxException be)
            {
                // this is not JSON parsable object so we need to return msg directly
                errorMessage = msg;
            }

            // logWarning is a Boolean, so a null value fails to unbox here and control passes to
            // the outer catch.
            if (logWarning) {
                log.warn("Error: DXMLApiError received {} ", msg);
            }
            response.setStatus(responseCode);
            response.setContentType(responseType);
            response.getWriter().println(errorMessage);

        }catch(Exception e){

            // The exception message is used only when msg is null.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,msg!=null ? msg : e.getMessage());
            log.warn("Error: {}", error, e);
            try {
                // The error text is written first, and then the status is forced to 400 whatever
                // responseCode was.
                response.getWriter().println(error);
            }catch(Exception ex){
                log.warn("Error: Exception received while write error response", ex);
            }
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

    }


}
