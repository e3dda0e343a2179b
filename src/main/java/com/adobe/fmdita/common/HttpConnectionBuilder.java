/*
 * Fluent wrapper around one HttpURLConnection: url() opens the connection, later calls set its
 * method, headers, timeouts and authentication, and build() hands it to the caller, who sends the
 * request by reading the response. url() must come first because every other method dereferences
 * the connection field, which is null until then. POST(byte[]) and PUT(byte[]) write the body at
 * once, which connects, so header calls must come before them.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.output.Constants;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

public class HttpConnectionBuilder {
    /**
     * The single connection that every builder method configures; null until url() is called.
     */
    private HttpURLConnection connection;

    /**
     * Instances come only from getBuilder, which is visible only inside this package.
     */
    private HttpConnectionBuilder() {
    }

    static HttpConnectionBuilder getBuilder() {
        return new HttpConnectionBuilder();
    }

    public HttpConnectionBuilder url(String url) throws IOException {
        URL urlRequest = new URL(url);
        this.connection = (HttpURLConnection) urlRequest.openConnection();
        return this;
    }

    public HttpConnectionBuilder GET() throws ProtocolException {
        this.connection.setRequestMethod(Constants.REST_METHODS.GET.name());
        return this;
    }

    /**
     * Writes the body immediately; the output stream is left open.
     */
    public HttpConnectionBuilder POST(byte[] postDataBytes) throws IOException {
        this.connection.setRequestMethod(Constants.REST_METHODS.POST.name());
        this.connection.setDoOutput(true);
        this.connection.getOutputStream().write(postDataBytes);
        return this;
    }

    public HttpConnectionBuilder DELETE() throws ProtocolException {
        this.connection.setRequestMethod(Constants.REST_METHODS.DELETE.name());
        return this;
    }

    public HttpConnectionBuilder POST() throws IOException {
        this.connection.setRequestMethod(Constants.REST_METHODS.POST.name());
        this.connection.setDoOutput(true);
        return this;
    }

    public HttpConnectionBuilder PUT(byte[] putDataBytes) throws IOException {
        this.connection.setRequestMethod(Constants.REST_METHODS.PUT.name());
        this.connection.setDoOutput(true);
        this.connection.getOutputStream().write(putDataBytes);
        return this;
    }

    public HttpConnectionBuilder header(String key, String value) {
        this.connection.setRequestProperty(key, value);
        return this;
    }

    public HttpConnectionBuilder charset(Charset charset) {
        connection.setRequestProperty("charset", charset.toString());
        return this;
    }

    public HttpConnectionBuilder readTimeout(int timeout) {
        connection.setReadTimeout(timeout);
        return this;
    }

    public HttpConnectionBuilder connectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        return this;
    }

    public HttpConnectionBuilder contentType(MediaType mediaType) {
        connection.setRequestProperty("Content-Type", mediaType.toString());
        return this;
    }

    public HttpConnectionBuilder accept(MediaType mediaType) {
        connection.setRequestProperty("Accept", mediaType.toString());
        return this;
    }

    /**
     * The header value is "Basic " plus the Base64 of "userName:password" encoded as UTF-8; for
     * user "u" and password "p" the encoded text is "u:p".
     */
    public HttpConnectionBuilder basicAuth(String userName, String password) {
        String userpass = userName + ":" + password;
        String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes
                (StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", basicAuth);
        return this;
    }

    /**
     * Returns the configured connection; the response is read by the caller, for example
     * HttpUtil.getResponse.
     */
    public HttpURLConnection build() {
        return this.connection;
    }
}
