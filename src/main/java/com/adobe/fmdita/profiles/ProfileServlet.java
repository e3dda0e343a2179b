/*
 * Exposes the profile cache over HTTP at /bin/fmdita/profiles and starts it on component
 * activation. Activation reads sling.home from the bundle context and calls ProfileService.init
 * with a service-user session. GET with operation getallprofiles returns the stored profiles as
 * JSON; POST with operation updateprofile checks the caller's own session for write permission,
 * then passes mode and data to ProfileService under the service session. Each request opens and
 * closes its own service session, and any exception becomes a 432 response with a technical-error
 * body.
 */
package com.adobe.fmdita.profiles;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;

import java.io.IOException;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Servlet to have updates of profile on UI and modify them if necessary
 */
@SuppressWarnings("serial")
@SlingServlet(paths = "/bin/fmdita/profiles", methods = "GET,POST", metatype = false)
public class ProfileServlet extends SlingAllMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(getClass());
    @Reference ConfigManagerUtil cfgMgr;
    @Reference SlingRepository repository;

    /**
     * A failed init is only logged, so the component still activates and ProfileService keeps
     * whatever state init reached.
     */
    @Activate
    public void activate(final ComponentContext ctx) {
        try(ClosableState loggedInState =
                    new ClosableState("fmdita-serviceuser",repository, null)){
            //Get the adminSession
            Session adminSession = loggedInState.getSession();
                String sling_home = (String) ctx.getBundleContext().
                        getProperty("sling.home");
            ProfileService.init(sling_home, adminSession,repository);
        }catch (Exception e){
            log.warn("Error: unable to activate profile servelet ",e);
        }
    }

    @Override
    protected void doGet(final SlingHttpServletRequest req,
                         final SlingHttpServletResponse response) throws IOException {
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {

            String operation = req.getParameter("operation");
            Session adminSession = loggedInState.getSession();
            // A missing operation parameter makes the switch throw, which the catch turns into a
            // 432; an unrecognized operation writes nothing and leaves the default response.
            switch (operation) {
                case "getallprofiles":
                    String json = ProfileService.getProfilesAsString(adminSession);
                    response.setStatus(200);
                    response.setContentType("application/json;charset=utf-8");
                    response.getWriter().write(json);
                    return;

            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");
            log.warn("Error: Unable to execute perform get operation in get for profile servelet {}", error, e);
            // The client gets only the generic error body; the exception detail goes to the log.
            ResponseUtils.updateStatusOfResponse(response, 432, error.toString(),
                    "application/json;charset=utf-8");
        }
    }

    @Override
    protected void doPost(final SlingHttpServletRequest req,
                          final SlingHttpServletResponse response) throws IOException{
        try(ClosableState loggedInState =
                    new ClosableState("fmdita-serviceuser",repository, null)) {
            String operation = req.getParameter("operation");

            //Get the adminSession
            Session adminSession = loggedInState.getSession();
            switch (operation) {
                case "updateprofile":
                    String mode = req.getParameter("mode");
                    String data = req.getParameter("data");
                    // The service session makes the change, once the caller is seen to have
                    // write access to the profiles.
                    req.getResourceResolver().adaptTo(Session.class).checkPermission("/var/dxml/profiles", Session.ACTION_SET_PROPERTY);
                    // The body is the full profile list re-read from the repository after the
                    // change.
                    String json = ProfileService.updateProfile(mode,data,adminSession);
                    response.setStatus(200);
                    response.setContentType("application/json;charset=utf-8");
                    response.getWriter().write(json);
                    return;
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in updating profile");
            log.warn("Error: Unable to execute perform post operation in profile servelet {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    /**
     * The reference is cleared only when it is still the instance being unbound, so a late unbind
     * cannot null out a newer binding.
     */
    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }

    protected void bindRepository(SlingRepository repo){
        this.repository = repo;
    }

    /**
     * Same identity check as the config manager unbind.
     */
    protected void unbindRepository(SlingRepository repo){
        if(this.repository == repo){
            this.repository = null;
        }
    }
}
