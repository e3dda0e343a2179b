/*
 * Sets the observation user data of a JCR session, reached either directly or by adapting a Sling
 * ResourceResolver. The update methods set it to changedByWorkflowProcess, which observation
 * listeners can read from the events of later saves on that session. The revert methods set it to
 * an empty string. Call update before saving and revert afterwards, so that other saves on the
 * same session are not tagged.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Component
@Service(SessionUtils.class)
@Properties({
        @Property(name = "service.description", value = "Session object utility"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class SessionUtils {

    public void updateResolverSessionToSaveAsWorkflowProcess(ResourceResolver resourceResolver) throws RepositoryException {
        // adaptTo returns null for a resolver without a JCR session.
        resourceResolver.adaptTo(Session.class).getWorkspace().getObservationManager().setUserData("changedByWorkflowProcess");
    }

    public void updateSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        session.getWorkspace().getObservationManager().setUserData("changedByWorkflowProcess");
    }

    public void revertResolverSessionToSaveAsWorkflowProcess( ResourceResolver resourceResolver) throws RepositoryException {
        resourceResolver.adaptTo(Session.class).getWorkspace().getObservationManager().setUserData("");
    }
    public void revertSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        session.getWorkspace().getObservationManager().setUserData("");
    }

}
