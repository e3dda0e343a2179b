/*
 * Deletes job nodes, meaning children that carry a "workflow-states" property, directly under
 * /var/dxml and /var/dxml/temp. doPost hands the request's JCR session to cleanTempPublishNodes,
 * which lists children through a service-user resolver while the deletes go through
 * NodeUtils.deleteNode on the request session. Names of children whose delete returns false are
 * gathered across both locations. Any such failure gives status 500, a service login failure gives
 * 400, and full success gives 200. The resolver factory is set and cleared through the bind/unbind
 * pair.
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that delete temporary publish nodes
 */
@SlingServlet(paths = { "/bin/fmdita/deleteTempNodes" }, methods = {"POST", "GET"}, metatype=false)
public class TempDeletePublishNodesController extends SlingAllMethodsServlet {
    /**
     * The Logger
     */
    private final Logger logger = LoggerFactory.getLogger(TempDeletePublishNodesController.class);
    /**
     * The Sling Resource Resolver Factory
     */
    @Reference private ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        cleanTempPublishNodes(session, response);

    }

    /**
     * Clean the temporary nodes from the fmdita JCR location
     * @param session The JCR session
     * @param response The servlet response
     */
    public void cleanTempPublishNodes(Session session, SlingHttpServletResponse response) {
        // Try-with-resources closes the service-user resolver after both scans; a LoginException
        // while opening it maps to status 400 below.
        try (final ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            final ResourceResolver resolver = loggedInResolver.getResolver();

            // cleanResource returns a fresh ArrayList, so the second scan's results can be
            // appended to it.
            List<String> failedJobIdList = cleanResource(resolver, "/var/dxml", session);
            // A separate scan is needed because cleanResource looks only at the direct children of
            // the path it is given.
            failedJobIdList.addAll(cleanResource(resolver, "/var/dxml/temp", session));

            if (!failedJobIdList.isEmpty()) {
                logger.debug("Failed to delete " + String.join(", ", failedJobIdList));
                // Thrown only to reach the generic catch, which sets status 500 after the failures
                // are logged.
                throw new Exception("Failed to delete " + String.join(", ", failedJobIdList));
            }

            response.setStatus(200);
        } catch (LoginException e) {
            logger.warn("Exception during delete temp Nodes", e);
            response.setStatus(400);
        } catch (Exception e) {
            logger.error("Exception during delete temp Nodes", e);
            response.setStatus(500);
        }
    }

    /**
     * Clean the temp nodes from the resource node
     * @param resourceResolver The current resource resolver
     * @param path The current path
     * @param session The current session
     * @return List of failed job ids
     */

    public List<String> cleanResource(ResourceResolver resourceResolver, String path, Session session) {
        List<String> failedJobIds = new ArrayList<>();

        // Null when the path is missing or not visible to the service user; an empty list is then
        // returned.
        final Resource fmDitaVar = resourceResolver.getResource(path);

        if (fmDitaVar != null) {
            logger.debug("resource name: {}", fmDitaVar.getName());
            final Iterable<Resource> childrenIterable = fmDitaVar.getChildren();

            for (Resource childTempResource : childrenIterable) {
                logger.debug("resource name: {}", childTempResource.getName());

                ValueMap properties = childTempResource.getValueMap();

                // Children without "workflow-states" are not treated as job nodes and are left in
                // place.
                if (properties.containsKey("workflow-states")) {
                    // The child name serves as the job id, and the delete path is rebuilt from the
                    // scanned path, e.g. path "/var/dxml/temp" and child "job42" give
                    // "/var/dxml/temp/job42".
                    boolean status = cleanUp(session, childTempResource.getName(), path);

                    if (!status) {
                        logger.debug("delete failed for job id {}", childTempResource.getName());
                        failedJobIds.add(childTempResource.getName());
                    }
                }
            }
        }

        return failedJobIds;
    }

    // Joins location and job id with "/" and returns the boolean from NodeUtils.deleteNode, called
    // with true as its third argument, as the success flag.
    public static boolean cleanUp(Session session, String jobIdString, String location) {
        final String tempPath = location + "/" + jobIdString;
        return NodeUtils.deleteNode(session, tempPath, true);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears the field only when the factory being unbound is the one held, so unbinding an
        // older factory leaves its replacement in place.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
