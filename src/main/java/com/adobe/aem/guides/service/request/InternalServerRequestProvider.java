package com.adobe.aem.guides.service.request;

import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Internal Server Request Provider
 * in charge of calling path and return their output
 */
public interface InternalServerRequestProvider {
    /**
     * create an internal server request
     *
     * @return Internal Server Request
     */
    InternalServerRequest create();

    /**
     * Thrown by internal request calls. apiResponse and apiStatus are set only by the
     * three-argument constructor. Otherwise they stay null and 0, so a status of 0 means no
     * response status was recorded.
     */
    class RequestException extends Exception {
        private String apiResponse;
        private int apiStatus;

        public RequestException(final String message) {
            super(message);
        }

        /**
         * Use this when a response was received but its status was rejected. apiResponse holds the
         * response body decoded as UTF-8, and status holds the HTTP code.
         */
        public RequestException(final String message,final String apiResponse,final int status) {
            super(message);
            this.apiResponse = apiResponse;
            this.apiStatus = status;
        }

        /**
         * Wraps a lower-level failure, such as a servlet, IO or encoding error, raised while the
         * request was being processed.
         */
        public RequestException(final String message, final Throwable cause) {
            super(message, cause);
        }

        /**
         * Returns null unless the exception was built from a rejected response.
         */
        public String getApiResponse(){
            return this.apiResponse;
        }

        /**
         * Returns 0 unless the exception was built from a rejected response.
         */
        public int getApiStatus() {
            return apiStatus;
        }
    }

    /**
     * internal server request handling
     */
    interface InternalServerRequest {
        /**
         * call the resource with all the parameters
         *
         * @return byte[] array of the resource's output
         * @throws RequestException
         */
        byte[] call() throws RequestException;

        /**
         * set request with Resource
         *
         * @param resource Resource
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withResource(Resource resource);

        /**
         * set request with Resource Resolver without resource
         *
         * @param resourceResolver ResourceResolver used with path
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withResourceResolver(ResourceResolver resourceResolver);

        /**
         * used with resource resolver,set the path on which the request will be sent
         *
         * @param path Site's resource path
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withPath(String path);

        /**
         * set request selectors
         *
         * @param selectors Request selectors
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withSelectors(String selectors);

        /**
         * set request extension format
         *
         * @param extension Request extension e.g. html, json, ...
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withExtension(String extension);

        /**
         * set the request suffix
         *
         * @param suffix Request suffix
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withSuffix(String suffix);

        /**
         * set the request query string
         *
         * @param queryString Query String
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withQueryString(String queryString);

        /**
         * set the Character Encoding e.g. UTF-8
         *
         * @param characterEncoding Character Encoding
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withCharacterEncoding(String characterEncoding);

        /**
         * set an attribute
         *
         * @param attributeName  Name of the attribute
         * @param attributeValue Value of the attribute
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withAttribute(String attributeName, Object attributeValue);

        /**
         * set the status code set to be acceptable and anything else is considered error
         *
         * @param responseCode Http Status Code
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withAcceptableResponse(int responseCode);

        /**
         * set the status code set to be not acceptable and anything contained will cause a throw of exception
         *
         * @param responseCode Http Status Code
         * @return same instance of the RequestProcessorInstance
         */
        InternalServerRequest withNotAcceptableResponse(int responseCode);

        /**
         * if no request instances found with withResource or with Path then it will throw an Exception,
         * otherwise it will return the internal server request.
         *
         * @return same instance of the RequestProcessorInstance
         * @throws RequestException when no resource is found
         */
        InternalServerRequest verify() throws RequestException;

        /**
         * set the parameters to be sent
         *
         * @param paramMap
         * @return same instance of the RequestProcessorInstance
         * @throws RequestException
         */
        InternalServerRequest withParam(final Map paramMap) throws RequestException;

        /**
         * set the method used e.g. GET,POST,..
         *
         * @param method
         * @return same instance of the RequestProcessorInstance
         * @throws RequestException
         */
        InternalServerRequest withMethod(final String method) throws RequestException;
    }
}
