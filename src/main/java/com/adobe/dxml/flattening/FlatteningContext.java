package com.adobe.dxml.flattening;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;

/**
 * The context object to hold request specific information.
 * Aside from the configuration parameters and services it also holds a list of resources that need to be deleted
 * once the flattened representation has been generated.<br>
 * Once the flattening filter is executed the children of the flattened resource are stored in this context's
 * deletion list.<br>
 * The {@link #doRendering(Resource, Logger)} method generates the flattened representation and then goes
 * through the deletion list.
 *
 * @see InternalServerRequestProvider
 * @see com.adobe.dxml.flattening.filter.FlatteningFilter
 */
public class FlatteningContext {

    /**
     * The provider for creating internal requests.
     */
    private InternalServerRequestProvider internalServerRequestProvider;
    /**
     * The overall configuration for the filter mechanism.
     */
    private boolean enabled;
    /**
     * Currently flattening or not.
     */
    private boolean flattening;
    /**
     * Set to true if inside the filter code. Needed to avoid flattening again for a call
     * inside the same filter.
     */
    private boolean flatteningActive;
    /**
     * List of resources that must be deleted upon rendering.
     */
    private List<Resource> resourceDeletionList = new ArrayList<>();

    /**
     * Static factory method to obtain an instance of the flattening context.
     * @param internalServerRequestProvider The provider for internal requests.
     * @param enabled Is flattening enabled at all?
     * @return An initialized Flattening Context.
     */
    public static FlatteningContext create(InternalServerRequestProvider internalServerRequestProvider,
                                           boolean enabled) {
        return new FlatteningContext(internalServerRequestProvider, enabled);
    }

    /**
     * The constructor.
     * @param internalServerRequestProvider The provider for internal requests.
     * @param enabled Is flattening enabled at all?
     */
    public FlatteningContext(InternalServerRequestProvider internalServerRequestProvider, boolean enabled) {
        this.internalServerRequestProvider = internalServerRequestProvider;
        this.enabled = enabled;
    }

    /**
     * This method performs the rendering of the context.<br>
     * If flattening is enabled and the flattening context is in flattening mode it will perform an
     * internal rendering into the resource's <tt>flattened</tt> property.
     * After rendering it will run through the deletion list and delete the resources.
     * <b>Note:</b><br>The deletion list are resources within the current repository.
     * <b>Make sure, you don't call this within any read only methods (getters).</b>
     * @param resource The resource to render.
     * @param log The logger to use.
     */
    public void doRendering(Resource resource, Logger log) {
        // Nothing happens unless flattening is both enabled and requested, so the deletion list is
        // left untouched otherwise.
        if(isEnabled() && isFlattening()) {
            try {
                // The context is passed as a request attribute so the flattening filter, selected
                // by the flatten selector and html extension, works on this same instance and
                // fills its deletion list. Only an SC_OK response is accepted.
                FlatteningContext.this.getInternalServerRequestProvider()
                        .create()
                        .withResource(resource)
                        .withSelectors(FlattenConstants.DXML_FLATTEN_SELECTOR)
                        .withExtension(FlattenConstants.DXML_FILTER_EXTENSION)
                        .withCharacterEncoding(Charset.defaultCharset().name())
                        .withAttribute(FlattenConstants.FLATTENING_CONTEXT_ATTRIBUTE_NAME, this)
                        .withAcceptableResponse(HttpServletResponse.SC_OK)
                        .verify()
                        .call();
                // Now, as creating the flattening content returned, we need to delete stuff in here!
                for(Resource resourceToBeDeleted : getResourceDeletionList()) {
                    // Deletion runs only after the internal request has returned, so the children
                    // are still there while the flattened content is rendered. If the call throws,
                    // nothing is deleted.
                    try {
                        // Deletes go through the given resource's resolver, so they only take
                        // effect when that resolver's changes are committed.
                        resource.getResourceResolver().delete(resourceToBeDeleted);
                    } catch (PersistenceException e) {
                        // Continue here... the content is created now, so the renderer can continue
                        // Just log a warning.
                        log.warn("Failed to delete flattened resource: " + resourceToBeDeleted, e);
                    }
                }
            } catch (InternalServerRequestProvider.RequestException e) {
                // A failed internal request is wrapped unchecked, so callers of doRendering need
                // not declare it.
                log.error("Flattening of topic failed", e);
                // This is a more severe error, let's escalate
                throw new RuntimeException("Internal Rendering Failed", e);
            } catch (RuntimeException e) {
                // Runtime exceptions and errors are only logged here, then passed on unchanged.
                log.error("Flattening of topic failed (RTE)", e);
                throw e;
            } catch (Error e) {
                log.error("Flattening of topic failed (Error)", e);
                throw e;
            }
        }
    }

    public InternalServerRequestProvider getInternalServerRequestProvider() {
        return internalServerRequestProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFlattening() {
        return this.flattening;
    }

    /**
     * Returns this so setters can be chained.
     */
    public FlatteningContext setFlattening(boolean flattening) {
        this.flattening = flattening;
        return this;
    }

    /**
     * Null resources are ignored. Duplicates are kept and are deleted more than once.
     */
    public FlatteningContext registerResourceForDeletion(Resource resourceToBeDeleted) {
        if(resourceToBeDeleted != null) {
            resourceDeletionList.add(resourceToBeDeleted);
        }
        return this;
    }

    public List<Resource> getResourceDeletionList() {
        return resourceDeletionList;
    }

    public boolean isFlatteningActive() {
        return flatteningActive;
    }

    /**
     * The filter sets this to true while it renders a resource and false in its finally block.
     * This keeps nested flatten-selector requests from flattening again.
     */
    public FlatteningContext setFlatteningActive(boolean flatteningActive) {
        this.flatteningActive = flatteningActive;
        return this;
    }

}
