/*
 * Accepts a POST that lists repository paths in repeated file parameters and hands them to a
 * PatchingTask on the shared executor, so reference patching runs in the background after the
 * response status is set. The servlet answers 200 as soon as the task is submitted, and the
 * outcome of the patching shows only in PatchingTask's logs. A request with no file parameter gets
 * 400 and starts nothing.
 */
package com.adobe.dxml.upload.postprocess;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {"/bin/dxml/rereference"})
public class PatchReference extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(PatchReference.class);

    @Reference
    ExecutorService executorService;

    @Reference
    protected ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        String[] files = request.getParameterValues("file");

        // getParameterValues returns null when the parameter is absent, so both a null and an
        // empty array lead to the 400 branch.
        if (files != null && files.length > 0) {
            log.debug("Starting a new thread and patching references");
            executorService.submit(new PatchingTask(files, resolverFactory));
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    protected void bindExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    protected void unbindExecutorService(final ExecutorService executorService) {
        // Clears the field only when the departing service is the one held, so an unbind that
        // arrives after a newer bind does not wipe the replacement.
        if (this.executorService == executorService) {
            this.executorService = null;
        }
    }

    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
