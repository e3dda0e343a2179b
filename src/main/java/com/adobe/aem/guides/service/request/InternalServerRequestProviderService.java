/*
 * Runs Sling requests inside the server without HTTP and returns the rendered output as bytes.
 * create() hands out a new builder whose with* methods store settings and return the same
 * instance. call() turns those settings into a mock request and response, passes them to the bound
 * SlingRequestProcessor, and checks the status against the acceptable and not-acceptable lists.
 * verify() is a separate check of the resource, resolver and path combination. The processor
 * reference is set and cleared by the bind and unbind methods.
 */
package com.adobe.aem.guides.service.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal Server Call Service
 * used to call paths internally and return the result
 */
@Component(immediate = true)
@Service(InternalServerRequestProvider.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Internal Server Requester"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
        @Property(name = "process.label", value = "Calls another resource internally")
})
public class InternalServerRequestProviderService implements InternalServerRequestProvider {

    private static final String UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE = "Unsupported "
            + "Encoding while creating the Caller Response";
    private static final String FAILED_TO_CALL_RESOURCE = "Failed to call resource, context: ";
    // Filled with the request URI and the response status by both status checks in call().
    private static final String CALLING_REQUEST_FAILED = "Calling Request: '%s' failed with status: '%s'";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Reference
    private SlingRequestProcessor slingRequestProcessor;

    /**
     * Request instance implementation
     */
    @Override
    public InternalServerRequest create() {
        // Each call returns a fresh builder, so settings from one request never carry over into
        // another.
        return new InternalServerRequestInstance();
    }

    protected void bindSlingRequestProcessor(SlingRequestProcessor slingRequestProcessor) {
        this.slingRequestProcessor = slingRequestProcessor;
    }

    // The field is cleared only when the processor being removed is the one held, so a replacement
    // that is already bound is kept.
    protected void unbindSlingRequestProcessor(SlingRequestProcessor processor) {
        if (this.slingRequestProcessor == processor) {
            this.slingRequestProcessor = null;
        }
    }

    // A non-static inner class, so call() uses the enclosing service's logger and
    // slingRequestProcessor.
    class InternalServerRequestInstance implements InternalServerRequest {
        Resource resource;
        ResourceResolver resourceResolver;
        String path;
        String selectors;
        String extension;
        String suffix;
        String queryString;
        String characterEncoding;
        String method;
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        List<Integer> acceptableResponses = new ArrayList<>();
        List<Integer> notAcceptableResponses = new ArrayList<>();


        /**
         * @inheritDoc
         */
        @Override
        public byte[] call() throws RequestException {
            try {
                logger.trace("Internal Server Request: '{}'", this);
                // The resolver comes from the resource when one is set; otherwise the resolver
                // given through withResourceResolver is used.
                final ResourceResolver rr = (resource != null ? resource.getResourceResolver() : resourceResolver);


                final MockSlingHttpServletRequest req = new MockSlingRequestWrapper(rr);
                req.setResource(resource);
                req.setMethod(method);
                if (queryString != null) {
                    req.setQueryString(queryString);
                }
                // setQueryString replaces the parameters, so the withParam entries are laid over
                // the pairs parsed from it.
                Map<String, Object> params = new HashMap<>(req.getParameterMap());
                // Entries from withParam overwrite query-string pairs that have the same name, so
                // with query "a=1&b=2" and withParam {a: x}, a takes x and b stays from the query.
                params.putAll(paramMap);
                req.setParameterMap(params);
                req.setCharacterEncoding(characterEncoding);

                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    req.setAttribute(entry.getKey(), entry.getValue());
                }

                final MockRequestPathInfo pathInfo = (MockRequestPathInfo) req.getRequestPathInfo();
                // Resource path resolution follows the same rule as the resolver: the resource's
                // path if a resource is set, otherwise the path given through withPath.
                pathInfo.setResourcePath(resource != null ? resource.getPath() : path);
                pathInfo.setSelectorString(selectors);

                pathInfo.setExtension(extension);

                pathInfo.setSuffix(suffix);


                final MockSlingHttpServletResponse resp = new MockSlingHttpServletResponse();
                resp.setCharacterEncoding(characterEncoding);

                // Sling resolves and renders the request against the chosen resolver and writes
                // the body and status into resp.
                slingRequestProcessor.processRequest(req, resp, rr);

                final int responseCode = resp.getStatus();

                // The not-acceptable list is checked first, so a status in both lists fails. For
                // example, with 404 listed, a 404 response throws with its body and status.
                if (this.notAcceptableResponses.contains(responseCode)) {
                    // The body is decoded as UTF-8 for the log and the exception, whatever
                    // characterEncoding was set.
                    final String content = new String(resp.getOutput(), StandardCharsets.UTF_8);

                    logger.error("Request of: '{}' failed due to Not Acceptable Status (status: {}). Output : '{}'",
                            req.getRequestURI(),
                            resp.getStatus(),
                            content);

                    throw new RequestException(
                            String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()),
                            content,
                            resp.getStatus()
                    );
                }

                // An empty acceptable list lets any status through. With {200} listed, a 302
                // response throws.
                if (!this.acceptableResponses.isEmpty() && !this.acceptableResponses.contains(responseCode)) {
                    final String content = new String(resp.getOutput(), StandardCharsets.UTF_8);

                    logger.error("Request of: '{}' failed due to Acceptable Status not found (status: {}). Output : '{}'",
                            req.getRequestURI(),
                            resp.getStatus(),
                            content);

                    throw new RequestException(
                            String.format(CALLING_REQUEST_FAILED, req.getRequestURI(), resp.getStatus()),
                            content,
                            resp.getStatus()
                    );
                }

                // The raw output bytes are returned undecoded; the caller chooses the charset.
                return resp.getOutput();
            } catch (UnsupportedEncodingException e) {
                // UnsupportedEncodingException is a subclass of IOException, so it must be caught
                // before the multi-catch below or it would be reported as a call failure.
                throw new RequestException(UNSUPPORTED_ENCODING_WHILE_CREATING_THE_CALLER_RESPONSE, e);
            } catch (ServletException | IOException e) {
                // The exception message names the resource path, or the plain path when no
                // resource is set, as context.
                throw new RequestException(FAILED_TO_CALL_RESOURCE + (this.resource != null ? this.resource.getPath() : this.path), e);
            }
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withResourceResolver(ResourceResolver resourceResolver) {
            this.resourceResolver = resourceResolver;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withSelectors(String selectors) {
            this.selectors = selectors;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withExtension(String extension) {
            this.extension = extension;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withQueryString(String queryString) {
            // The query string is stored, shown by toString, and passed to the request by call().
            this.queryString = queryString;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withAcceptableResponse(int responseCode) {
            // Repeated codes are ignored, so each status appears at most once in the list.
            if (!this.acceptableResponses.contains(responseCode)) {
                this.acceptableResponses.add(responseCode);
            }
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest withNotAcceptableResponse(int responseCode) {
            if (!this.notAcceptableResponses.contains(responseCode)) {
                this.notAcceptableResponses.add(responseCode);
            }
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public InternalServerRequest verify() throws RequestException {
            // A resource rules out both a resolver and a path; a resolver needs a non-empty path;
            // with neither set, verification fails. call() does not run this check itself.
            if (this.resource != null) {
                if (this.resourceResolver != null || this.path != null) {
                    // When both a resolver and a path are set alongside the resource, the message
                    // names the resolver.
                    throw new RequestException("Resource is set so " + (this.resourceResolver != null ? "Resource Resolver" : "path") + " cannot be set, too");
                }
            } else if (this.resourceResolver != null) {
                if (this.path == null || this.path.length() == 0) {
                    throw new RequestException("Path is not set");
                }
            } else {
                throw new RequestException("Resource Resolver is not set");
            }
            return this;
        }

        @Override
        public InternalServerRequest withAttribute(String attributeName, Object attributeValue) {
            // Setting the same attribute name again overwrites the earlier value; in call() all
            // entries are copied onto the request.
            this.attributes.put(attributeName, attributeValue);
            return this;
        }

        @Override
        public InternalServerRequest withParam(Map paramMap) {
            // The given map replaces the stored one instead of being merged with it, and call()
            // reads it when building the request parameters.
            this.paramMap = paramMap;
            return this;
        }

        @Override
        public InternalServerRequest withMethod(String method) {
            this.method = method;
            return this;
        }


        @Override
        public String toString() {
            // Used by the trace log in call(); it shows the resource path in place of path when a
            // resource is set, and leaves out attributes and status lists.
            return new StringBuilder()
                    .append("InternalServerRequestInstance {")
                    .append("path='")
                    .append(this.resource == null ? this.path : this.resource.getPath())
                    .append('\'')
                    .append(", selectors='")
                    .append(this.selectors)
                    .append('\'')
                    .append(", extension='")
                    .append(this.extension)
                    .append('\'')
                    .append(", suffix='")
                    .append(this.suffix)
                    .append('\'')
                    .append(", queryString='")
                    .append(this.queryString)
                    .append('\'')
                    .append(", characterEncoding='")
                    .append(this.characterEncoding)
                    .append('\'')
                    .append(",method='")
                    .append(this.method)
                    .append('\'')
                    .append(",params='")
                    .append(this.paramMap)
                    .append('\'')
                    .append('}')
                    .toString();
        }
    }
}
