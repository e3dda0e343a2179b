/*
 * Turns an inbox notification request into a browser redirect. The task id from the item parameter
 * is resolved by the export service, using the requester's resource resolver, into the URI the
 * browser is sent to. Both service references are injected and cleared through the bind and unbind
 * pairs below.
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.service.ExportDitamapPurgeService;
import com.adobe.fmdita.service.ExportDitamapService;

import java.io.IOException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

@SlingServlet(paths = "/bin/dxml/async-export/inbox", methods = "GET", metatype = false)
public class AsyncExportDitamapInboxServlet extends SlingSafeMethodsServlet {

  @Reference
  private ExportDitamapService exportDitamapService;

  @Reference
  private ExportDitamapPurgeService exportDitamapPurgeService;

  @Override
  protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
    // The item parameter may be absent, in which case null is passed on to the service as is.
    final String taskId = request.getParameter("item");

    ResourceResolver resolver = request.getResourceResolver();
    String redirectionURI = exportDitamapService.getNotificationRedirectionURI(taskId, resolver);
    // sendRedirect answers with a temporary redirect to whatever URI the service returned.
    response.sendRedirect(redirectionURI);
  }

  protected void bindExportDitamapService(ExportDitamapService exportDitamapService) {
    this.exportDitamapService = exportDitamapService;
  }

  protected void unbindExportDitamapService(ExportDitamapService service) {
    // Clears the field only when the departing instance is the bound one; the purge service pair
    // below follows the same rule.
    if (this.exportDitamapService == service) {
      this.exportDitamapService = null;
    }
  }

  protected void bindExportDitamapPurgeService(ExportDitamapPurgeService exportDitamapPurgeService) {
    this.exportDitamapPurgeService = exportDitamapPurgeService;
  }

  protected void unbindExportDitamapPurgeService(ExportDitamapPurgeService service) {
    if (this.exportDitamapPurgeService == service) {
      this.exportDitamapPurgeService = null;
    }
  }

}
