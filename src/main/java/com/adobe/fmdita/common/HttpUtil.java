/*
 * Sends JSON requests over HTTP and returns the response bodies as strings. Each verb method takes
 * a builder from getConnection preset with JSON content type, Accept, charset and a zero
 * Content-Length header, adds either basic authentication or caller headers, and sets the method
 * last, writing the UTF-8 JSON body for POST and PUT after all headers are in place. The
 * connection then goes to getResponse, which treats only the statuses in okayResponses as success
 * and turns any other status into an IOException carrying the server's error body or a JSON
 * message.
 */
package com.adobe.fmdita.common;

import com.google.common.net.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Statuses getResponse treats as success: 200, 201, 202 and 204.
     */
    Set<Integer> okayResponses = new HashSet<Integer>();

    public HttpUtil() {
        this.okayResponses.add(HttpURLConnection.HTTP_ACCEPTED);
        this.okayResponses.add(HttpURLConnection.HTTP_OK);
        this.okayResponses.add(HttpURLConnection.HTTP_NO_CONTENT);
        this.okayResponses.add(HttpURLConnection.HTTP_CREATED);
    }

    /**
     * Posts postData as UTF-8 JSON with basic authentication; basicAuth runs before POST because
     * POST writes the body, after which headers can no longer be set.
     */
    public String post(String urlStr, String domain, String userName, String password, JSONObject postData) throws IOException {

        String data = postData.toString();

        HttpConnectionBuilder builder = getConnection(urlStr);
        HttpURLConnection connection = builder.basicAuth(userName, password)
                .POST(data.getBytes(StandardCharsets.UTF_8))
                .build();

        return getResponse(connection);
    }

    public String post(String urlStr, JSONObject postData, Map<String, String> headers) throws IOException {
        String data = postData.toString();
        HttpConnectionBuilder builder = getConnection(urlStr);
        // Caller headers are applied after the defaults from getConnection, so a header with the
        // same name replaces the default.
        headers.forEach(builder::header);
        HttpURLConnection connection = builder.POST(data.getBytes(StandardCharsets.UTF_8)).build();
        return getResponse(connection);
    }

    public String put(String urlStr, JSONObject putData, Map<String, String> headers) throws IOException {
        String data = putData.toString();
        HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        HttpURLConnection connection = builder.PUT(data.getBytes(StandardCharsets.UTF_8)).build();

        return getResponse(connection);
    }

    /**
     * Every request starts with JSON Content-Type and Accept, a charset property and a
     * Content-Length of "0"; method, authentication and body are left to the caller.
     */
    HttpConnectionBuilder getConnection(String urlStr) throws IOException {
        return HttpConnectionBuilder.getBuilder()
                .url(urlStr)
                .contentType(MediaType.JSON_UTF_8)
                .accept(MediaType.JSON_UTF_8)
                .charset(StandardCharsets.UTF_8)
                .header("Content-Length", Integer.toString(0));
    }

    public String get(String urlStr, String domain, String userName, String password) throws IOException{
        HttpConnectionBuilder builder = getConnection(urlStr);
        HttpURLConnection connection = builder.basicAuth(userName, password).GET().build();
        return getResponse(connection);
    }

    public String get(String urlStr, Map<String, String> headers) throws IOException{
        HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        HttpURLConnection connection = builder.GET().build();
        return getResponse(connection);
    }

    /**
     * On a success status the body is read as UTF-8 and the connection disconnected; a 204 gives
     * an empty string. Any other status throws IOException whose message is the server's error
     * body when one exists, or else a JSON object whose "message" names the status and URL.
     */
    public String getResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (okayResponses.contains(status)) {
            String response = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            connection.disconnect();
            return response;

            // Error
        } else {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                throw new IOException(IOUtils.toString(errorStream, StandardCharsets.UTF_8));
            } else {
                try {
                    throw new IOException(new JSONObject().put("message", "Server returned non-OK status: " + status + " for URL=" + connection.getURL()).toString());
                } catch (JSONException e) {
                }
            }
        }
        // Reached only when building that JSON message fails, in which case null is returned
        // instead of an exception.
        return null;
    }

    public String delete(String urlStr, Map<String, String> headers) throws IOException {
        HttpConnectionBuilder builder = getConnection(urlStr);
        headers.forEach(builder::header);
        HttpURLConnection connection = builder.DELETE().build();
        return getResponse(connection);
    }
}
