/*
 * Serves the states profile service over HTTP at /bin/fmdita/states and picks the action from the
 * operation parameter. On activation it builds the profile cache through ProfileService.init with
 * a service-user session. GET returns every stored profile as JSON, or the current and allowed
 * states of comma-separated paths for the calling user. POST creates, edits, duplicates or deletes
 * a profile from JSON, or sets docstate on paths. Requests run under a service-user resolver that
 * the try block closes, and any exception is answered with status 432 and a technical-error body.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths="/bin/fmdita/states", methods="GET,POST", metatype=false)
public class ProfileServlet extends SlingAllMethodsServlet {
    private static final long serialVersionUID = 2258136272189503850L;

    private final static Gson GSON = new Gson();

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    ConfigManagerUtil cfgMgr;

    @Reference
    ResourceResolverFactory resolverFactory;

    @Reference
    SlingRepository repository;

    /**
     * Activate Profiles service
     * 
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx)
    {
        // A failed initialization is only logged at info level, so the servlet still activates.
        try(ClosableResolver loggedInResolver = new ClosableResolver(this.resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            String sling_home = ctx.getBundleContext().getProperty("sling.home");
            Session session = resolver.adaptTo(Session.class);
            ProfileService.init(sling_home, session, repository);
        }
        catch (Exception e) {
            log.info("Error: ", e);
        }
    }


    /**
     * Handle GET operations: getallprofiles, getdocstateinfo
     * 
     * @param req
     * @param response
     */
    @Override
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException
    {
  		try(ClosableResolver loggedInResolver = new ClosableResolver(this.resolverFactory, "fmdita-serviceuser")){

			ResourceResolver adminResolver = loggedInResolver.getResolver();
			String operation = req.getParameter("operation");
		    Session adminSession = adminResolver.adaptTo(Session.class);

		    // A missing operation parameter makes the switch on a null String throw
		    // NullPointerException, which is answered with 432. An unknown operation writes no
		    // body and leaves the default status.
		    switch (operation)
			{
				// Get all profiles
				case "getallprofiles":
					// Reads the stored nodes rather than the cache.
					String json = ProfileService.getProfilesAsString(adminSession);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json);
					break;
				case "getdocstateinfo":
					// The paths parameter is split on commas, so "/a,/b" gives two paths. Each one
					// must have a jcr:content/metadata node.
					String paths[] = MiscUtils.split(req.getParameter("paths"),",");
					// Reads run on the service session, but the allowed states are judged for the
					// user id of the request's own resolver.
					String json2=ProfileService.getdocstateinfo(paths, req.getResourceResolver().getUserID(), adminResolver).toString();
					
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json2);
					break;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");

			log.warn("Error: Unable to execute perform get operation in profile servelet states {}", error, e);
			// Every GET failure gets the same status 432, with the error object written as a JSON
			// body.
			ResponseUtils.updateStatusOfResponse(response,432, error.toString(), "application/json;charset=utf-8");
		}
    }

    /**
     * Handle POST operations: updateprofile, setdocstates
     * 
     * @param req
     * @param response
     */
    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException
    {
  		try(ClosableResolver loggedInResolver = new ClosableResolver(this.resolverFactory, "fmdita-serviceuser")) {

			String operation = req.getParameter("operation");
			
			ResourceResolver adminResolver = loggedInResolver.getResolver();
			Session adminSession=adminResolver.adaptTo(Session.class);
			String mode;
			String data;
			String json;
			switch(operation){
				case "updateprofile":
					mode = req.getParameter("mode");
					data = req.getParameter("data");
					// The service session makes the change, once the caller is seen to have write
					// access to the profiles.
					req.getResourceResolver().adaptTo(Session.class).checkPermission("/var/dxml/states", Session.ACTION_SET_PROPERTY);
					// Runs only if the permission check passed, because checkPermission throws
					// when the caller lacks the right. The reply is the profile JSON with any
					// errors, sent with status 200 even when errors were recorded.
					json = ProfileService.updateProfile(mode, data, adminSession);
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json);
					break;
				case "setdocstates":
					String paths[] = MiscUtils.split(req.getParameter("paths"),",");
					String docstate = req.getParameter("docstate");
					// Unlike updateprofile, docstate is written with the caller's own session, so
					// the repository's access control on each asset applies.
					ProfileService.setdocstates(paths, docstate, req.getResourceResolver().adaptTo(Session.class));
					response.setStatus(HttpServletResponse.SC_OK);
					// The reply has only a status and a content type, with no body.
					response.setContentType("text/plain;charset=utf-8");	
					break;
			}
			
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in setting profile");

			log.warn("Error: Unable to execute perform post operation in profile servelet states {}", error, e);
			ResponseUtils.updateStatusOfResponse(response,432, error.toString(), "application/json;charset=utf-8");
		}
    }

    /**
     * Bind Config Manager reference
     * 
     * @param cfgMgr
     */
    protected void bindCfgMgr(ConfigManagerUtil cfgMgr)
    {
        this.cfgMgr = cfgMgr;
    }
    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr)
    {
        // Clears the field only if the reference being removed is the one currently held, so a
        // newer binding is not lost. The other unbind methods follow the same rule.
        if (this.cfgMgr == cfgMgr)
        {
            this.cfgMgr = null;
        }
    }

    /**
     * Resource Resolver Factory reference
     * 
     * @param resolverFactory
     */
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory)
    {
        this.resolverFactory = resolverFactory;
    }
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory)
    {
        if (this.resolverFactory == resolverFactory)
        {
            this.resolverFactory = null;
        }
    }

     /**
     * Bind repository
     *
     * @param repository
     */
    protected void bindRepository(SlingRepository repository)
    {
        this.repository = repository;
    }
    protected void unbindRepository(SlingRepository repository)
    {
        if (this.repository == repository)
        {
            this.repository = null;
        }
    }
}
