/*
 * Reacts to resources added under /content/dam by finishing moves that were deferred as
 * asynchronous. For each added path it opens a resolver as the fmdita-serviceuser service user. If
 * the node's jcr:content carries fmaisasyncmove, it loads the stored AsyncMoveModel through
 * LinkManager, calls removeAsyncPropertyToNode, and then passes the model's fields to
 * fixPathLinksImpl as a move operation. The resolver factory and the link manager are injected and
 * cleared by the bind and unbind methods.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.ClosableResolver;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ EventHandler.class })
@Properties({
    @Property(name = "event.topics", value = "org/apache/sling/api/resource/Resource/ADDED"),
    @Property(name = "event.filter", value = "(|(path=/content/dam/*))") })
public class AsyncMoveObservation implements EventHandler {

	@Reference
	protected ResourceResolverFactory resolverFactory;
	
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
    // Shared by activate and by every event; each assignment points at a resolver that its own
    // try-with-resources block closes afterwards.
    ResourceResolver adminresolver = null;
    
    @Reference
    LinkManager linkManager;

	@Override
	public void handleEvent(Event event) {
		String propPath = (String) event.getProperty("path");
		String eventTopic = event.getTopic();

		log.debug("propPath {}", propPath);
		log.debug("eventTopic {}", eventTopic);
		handleMoveEvent(propPath);
	}


	public void handleMoveEvent(String propPath) {
		try {
			// A null or blank path, such as one from an event without a path property, does
			// nothing.
			if (!StringUtils.isBlank(propPath)) {
				try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
					adminresolver = loggedInResolver.getResolver();
					Session session = adminresolver.adaptTo(Session.class);
					Node node = JcrUtils.getNodeIfExists(propPath, session);
					if (node != null) {
						Node jcrNode = JcrUtils.getNodeIfExists(node, "jcr:content");

						// An added node without this marker is not an async move and is left
						// alone.
						if (jcrNode != null && jcrNode.hasProperty("fmaisasyncmove")) {

							AsyncMoveModel asyncMoveModel = LinkManager.getAsyncPropertyFromNode(session, propPath);
							HashMap<String, Object> json = new HashMap<>();
							LinkManager.removeAsyncPropertyToNode(session, propPath, json);
							linkManager.fixPathLinksImpl(session, asyncMoveModel.getSrcPath(), asyncMoveModel.getRename(), asyncMoveModel.getDestPath(),
									"move", asyncMoveModel.getDestItems(), asyncMoveModel.getAllAssets(), asyncMoveModel.getForwardRefs(), asyncMoveModel.getBackwardRefs(),
									asyncMoveModel.getUncheckedbackwardRefs());
									
							log.debug("called fix path links in async move for src path{} ", asyncMoveModel.getSrcPath());
							
						}
					}

				}
				catch (Exception e) {
					// Any failure for this path is logged and swallowed, so one failed move does
					// not raise an exception out of handleMoveEvent.
					log.warn("Error: ", e);
				}
			}
		}
		catch (Exception e) {
			log.warn("Error: Unable to start async move observation thread ", e);
		}		

	}



    @Activate
    public void activate(Map<String, Object> properties) {

    	
		// Opens and then closes a service-user resolver, so a failed login shows up as a warning
		// at activation; no resolver is kept open.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){

			adminresolver = loggedInResolver.getResolver();
		}
		catch (Exception e) {
			log.warn("Error: Unable to start async move observation thread ", e);
		}
		finally {
	    	if (adminresolver != null) {
	    		adminresolver.close();
	    	}
			}	

    }
    

    @Deactivate
    public void deactivate(Map<String, Object> properties) {
			log.warn("Error: Unable to start async move observation thread ");
    }


    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        // Clears the field only when the unbound instance is the one held, so a late unbind of a
        // replaced service does not drop the service that replaced it.
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }
    
    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager manager) {
        if (linkManager == manager) {
            linkManager = null;
        }
    }

}
