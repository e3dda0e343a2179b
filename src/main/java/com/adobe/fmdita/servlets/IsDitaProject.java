/*
 * Reads the item parameter as a project path, loads its jcr:content child and checks the
 * cq:template property against the fmdita project template folders. The result is written as the
 * text true or false. On any failure the answer is a 400 carrying the flag as it stood.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiErrorBool;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers whether the item (a project path) is a DITA project: its template is an fmdita project
 * template.
 */
@SlingServlet(paths = { "/bin/fmdita/isDitaProject" }, methods = { "POST" }, metatype = false)
public class IsDitaProject extends SlingAllMethodsServlet {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	// Injected through bindRepository and cleared through unbindRepository.
	@Reference
	protected SlingRepository repository;

	protected void doPost(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws IOException {
		// Starts as false, so the error branch reports false unless the match had already
		// succeeded.
		boolean isDitaProject = false;
		try {
			String path = req.getParameter("item");
			Session session = req.getResourceResolver().adaptTo(Session.class);
			// A missing item or a path without a jcr:content node throws, and the request ends in
			// the 400 branch.
			Node node = session.getNode(path + "/" + "jcr:content");

			String templatePath = node.getProperty("cq:template").getString();

			// Pattern.matches must match the whole string; for example,
			// "/apps/fmdita/projects/templates/dita" gives true and
			// "/conf/fmdita/projects/templates/x" gives false.
			isDitaProject = Pattern.matches("/(apps|libs)/fmdita/projects/templates/.*", templatePath);
			session.save();

			resp.getWriter().print(isDitaProject);

		} catch (Exception ex) {
			DxmlApiErrorBool error = new DxmlApiErrorBool(DxmlErrorCodes.TECHNICAL_ERROR, isDitaProject);
			log.warn("Error: Unable to check whether is dita project {}",error,ex);
			// The body is "false" unless the exception came after the match, during the save or
			// the write.
			ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST,
					error.getResponseFlag() ? "true" : "false", "text/plain;charset=utf-8");
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// Clears the field only when the departing instance is the bound one.
		if (this.repository == repository) {
			this.repository = null;
		}
	}
}
