/*
 * Serves /bin/fmdita/conditionalprofiles as the request side of ProfileService. Activation loads
 * the profile cache. GET lists the stored profiles or returns merged attribute lists for a path or
 * a map, and POST applies a profile change once the caller's own session may set properties on the
 * profiles folder. Each request opens a service-user session in try-with-resources so it is closed
 * when the request ends, and any exception becomes a status 432 response carrying a DxmlApiError.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.keyspaceutils.KeySpaceUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.google.gson.Gson;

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

@SlingServlet(paths = {"/bin/fmdita/conditionalprofiles"}, methods = {"GET,POST"},
    metatype = false)
public class ProfileServlet extends SlingAllMethodsServlet {
  private static final long serialVersionUID = 2258136272189503850L;
  private static final Gson GSON = new Gson();
  private final Logger log = LoggerFactory.getLogger(getClass());
  @Reference
  ConfigManagerUtil cfgMgr;
  @Reference
  SlingRepository repository;

  @Activate
  public void activate(final ComponentContext ctx) {
    // A failed load is only logged, so the component still activates.
    try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
      Session session = loggedInState.getSession();
      String sling_home = ctx.getBundleContext().getProperty("sling.home");
      ProfileService.init(sling_home, session, repository);
    } catch (Exception e) {
      log.info("Error: ", e);
    }
  }

  @Override
  protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
    try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
      String operation = req.getParameter("operation");
      Session session = loggedInState.getSession();
      // A missing operation parameter makes the string switch throw, which ends in the error
      // response; an unknown operation writes nothing.
      switch (operation) {
      case "getallprofiles":
        // Reads profiles straight from the repository through the service session.
        String json = ProfileService.getProfilesAsString(session);
        response.setStatus(200);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(json);
        break;
      case "getmergedprofile":
        String path = req.getParameter("path");
        String userDocPath = req.getParameter("docpath");
        // When the encoded doc path comes back null, the root map that KeySpaceUtils finds for
        // path is used instead.
        String docPath = XUtils.encodeValueForXPath(userDocPath);
        if (docPath == null)
          docPath = KeySpaceUtils.getRootmap(path, session);

        json = GSON.toJson(FolderProfileService.getMergedProfiles(path, docPath, session));
        response.setStatus(200);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(json);
        break;
      case "getprofileforditamap":
        path = req.getParameter("path");
        json = GSON.toJson(FolderProfileService.getMergedProfileForDitamap(path, session));
        response.setStatus(200);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(json);
        break;
      default:
        break;
      }
    } catch (Exception e) {
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");
      log.warn("Error: Unable to execute perform get operation in get {}", error, e);
      // Status 432 is used for every failure, with the error's string form as the body.
      ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
    }
  }

  @Override
  protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
    try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
      String operation = req.getParameter("operation");
      Session session = loggedInState.getSession();
      switch (operation) {
      case "updateprofile":
        String mode = req.getParameter("mode");
        String data = req.getParameter("data");
        // The service session makes the change, once the caller is seen to have write access to
        // the profiles.
        req.getResourceResolver().adaptTo(Session.class).checkPermission("/var/dxml/conditionalprofiles", Session.ACTION_SET_PROPERTY);
        // The response body is the JSON of all stored profiles after the change.
        String json = ProfileService.updateProfile(mode, data, session);
        response.setStatus(200);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(json);
        break;
      default:
        break;
      }
    } catch (Exception e) {
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in setting profile");
      log.warn("Error: Unable to execute perform post operation in get {}", error, e);
      ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
    }
  }

  // Bind and unbind methods for the OSGi references; each unbind clears the field only when it
  // still holds the instance being unbound, so a replacement bound first is kept.
  protected void bindCfgMgr(final ConfigManagerUtil cfgMgr) {
    this.cfgMgr = cfgMgr;
  }

  protected void unbindCfgMgr(final ConfigManagerUtil util) {
    if (this.cfgMgr == util) {
      this.cfgMgr = null;
    }
  }

  protected void bindRepository(final SlingRepository repository) {
    this.repository = repository;
  }

  protected void unbindRepository(final SlingRepository repository) {
    if (this.repository == repository) {
      this.repository = null;
    }
  }

}
