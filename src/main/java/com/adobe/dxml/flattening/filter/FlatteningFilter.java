package com.adobe.dxml.flattening.filter;

import com.adobe.dxml.flattening.FlattenConstants;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the actual flattening filter.<br>
 * It is triggered by the flattening selector, retrieves the Flattening Context from the request and, for resources
 * marked for flattening, buffers the rendered output into the resource's flattened property.<br>
 * The context's flattening-active flag prevents recursive entry into the flattening code.
 */
@Component(
        name = FlattenConstants.DXML_FILTER_NAME,
        immediate = true,
        metatype = false
)
@Service(Filter.class)
@Properties({
    @Property(name = Constants.SERVICE_DESCRIPTION, value = "DXML Flattening Filter"),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
    @Property(name = "sling.filter.scope", value = "COMPONENT"),
    @Property(name = "sling.filter.selectors", value = FlattenConstants.DXML_FLATTEN_SELECTOR)
})
public class FlatteningFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    @Reference
    private FlatteningConfiguration flatteningConfiguration;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
        // When disabled, the request attribute and the resource properties are never read.
        if(!flatteningConfiguration.isEnabled()) {
            // No flattening at all - switched off.
            filterChain.doFilter(request, response);
            return;
        }

        try {
            boolean doFlatten = false;

            SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) request;
            SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse) response;
            final Resource res = slingHttpServletRequest.getResource();
            ModifiableValueMap properties = res.adaptTo(ModifiableValueMap.class);

            // The flattening context is passed as a request attribute by the internal request.
            FlatteningContext flatteningContext = (FlatteningContext)request.getAttribute(FlattenConstants.FLATTENING_CONTEXT_ATTRIBUTE_NAME);

            // If the resource cannot be adapted to a modifiable map, it is rendered normally
            // without flattening.
            if(properties != null) {
                // Check if the property is set. If it is set then we want to do something.
                String flatten = properties.get(FlattenConstants.DXML_FLATTEN_PROPERTY_NAME, "none");

                // Only flatten and flatten-inherited trigger buffering. Prevent values, a missing
                // property ("none") or any other value pass straight through.
                boolean isFlattenCandidate = FlattenConstants.DXML_FLATTEN_FLAG.equals(flatten) ||
                        FlattenConstants.DXML_FLATTEN_INHERITED_FLAG.equals(flatten);

                // If active, you don't want this to trigger again for this resource.
                if(isFlattenCandidate && !flatteningContext.isFlatteningActive()) {
                    doFlatten = true;
                }
            }

            if(doFlatten) {
                try {
                    // Set before the chain runs, so nested includes with the flatten selector on
                    // this request take the pass-through branch.
                    flatteningContext.setFlatteningActive(true);

                    // The wrapper still writes everything to the real response while it copies it
                    // into its buffer.
                    ContentBufferResponseWrapper wrapper = new ContentBufferResponseWrapper(slingHttpServletResponse);
                    filterChain.doFilter(request, wrapper);

                    // The buffered content is stored in the node property; large content as a binary stream.
                    if(wrapper.getBufferedContentLength() > FlattenConstants.BYTE_ARRAY_LENGTH_PROPERTY_THRESHOLD) {
                        int length = wrapper.getBufferedContentLength();
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(wrapper.getBufferedRawContent(), 0, length);
                        properties.put(FlattenConstants.DXML_FLATTENED_PROPERTY_NAME, inputStream);
                        inputStream.close();
                    }
                    else {
                        properties.put(FlattenConstants.DXML_FLATTENED_PROPERTY_NAME, wrapper.getBufferedContent());
                    }
                    // Switches the resource type to the flattened component, so later renderings
                    // use the stored output.
                    properties.put(ResourceResolver.PROPERTY_RESOURCE_TYPE, FlattenConstants.DXML_FLATTENED_RESOURCE_TYPE);

                    // Register children resources (flattening artefacts) for deletion, see FlatteningContext for details.
                    for(Resource child : res.getChildren()) {
                        flatteningContext.registerResourceForDeletion(child);
                    }

                } finally {
                    // Reset in finally so the flag does not stay set after an exception and block
                    // later flattening on this context.
                    flatteningContext.setFlatteningActive(false);
                }
            }
            else {
                filterChain.doFilter(request, response);
            }

        } catch (RuntimeException e) {
            // Logged at debug level only, then rethrown to the caller.
            log.debug("Flattening Filter failed", e);
            throw e;
        } catch (Error e) {
            log.debug("Flattening Filter errored", e);
            throw e;
        }
    }

    public void destroy() {
    }


    // Called by the component runtime for the @Reference field.
    protected void bindFlatteningConfiguration(FlatteningConfiguration flatteningConfiguration) {
        this.flatteningConfiguration = flatteningConfiguration;
    }

    protected void unbindFlatteningConfiguration(FlatteningConfiguration configuration) {
        // Only cleared when the unbound service is the one currently held, so a newer binding is
        // not lost.
        if(this.flatteningConfiguration == configuration) {
            this.flatteningConfiguration = null;
        }
    }
}
