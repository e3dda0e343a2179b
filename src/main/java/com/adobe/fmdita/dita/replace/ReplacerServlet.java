/*
 * Handles POST requests that replace text either in one DITA file or across the files found under
 * a path. It delegates to the injected Replacer and returns its per-path results as JSON. Request
 * parameters are URL-decoded and copied into an options map, with case-insensitive matching always
 * on. Any exception ends in a 400 response carrying a technical error.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces text in DITA files (POST only; GET is answered as not allowed).
 */
@SlingServlet(paths = "/bin/fmdita/replace", methods = "GET,POST", metatype = false)
public class ReplacerServlet extends SlingAllMethodsServlet {
	private static final Logger LOG = LoggerFactory.getLogger(ReplacerServlet.class);
	/**
	 * Set and cleared through bindReplacer and unbindReplacer.
	 */
	@Reference
	Replacer replacer;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException {
		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);
			// The single-argument URLDecoder.decode uses the platform default charset and throws
			// on a null input. Path, hitCount, findtext, replacetext, createversion and
			// verioncomments are therefore all required, and a missing one leads to the 400
			// branch.
			String path = URLDecoder.decode(request.getParameter("path"));
			String hitCount = URLDecoder.decode(request.getParameter("hitCount"));
			String findText = URLDecoder.decode(request.getParameter("findtext"));
			String replaceText = URLDecoder.decode(request.getParameter("replacetext"));
			String createVersion = URLDecoder.decode(request.getParameter("createversion"));
			String vesionComments = URLDecoder.decode(request.getParameter("verioncomments"));
			// batch, wait and exact are passed undecoded and may be null, in which case replaceAll
			// uses its defaults.
			String batch = request.getParameter("batch");
			String wait = request.getParameter("wait");
			String exact = request.getParameter("exact");
			String type = request.getParameter("type");
			// An absent type defaults to PATH. An unknown name makes valueOf throw, which yields a
			// 400.
			if (StringUtils.isEmpty(type)) {
					type = "PATH";
			}
			FinderType finderType = FinderType.valueOf(type.toUpperCase());
			String ignorePaths = "";
			String strIgnoredParam =  request.getParameter("ignoredpaths");
			if(strIgnoredParam!=null)
			{
				ignorePaths = URLDecoder.decode(strIgnoredParam);
			}
			Map<String, String> options = new HashMap<String, String>();
			Map<String, String> results = new HashMap<String, String>();
			options.put("ignorecase", "true");
			options.put("createversion", createVersion);
			options.put("versioncomment", vesionComments);
			options.put("ignoredpaths", ignorePaths);
			options.put("batch", batch);
			options.put("wait", wait);
			options.put("exact", exact);
			// hitCount -1 replaces across the Finder results under path. Any other value treats
			// path as the single file to change, and that branch saves the session itself because
			// replaceAllInFile does not.
			if (hitCount.equalsIgnoreCase("-1")) {
				results = replacer.replaceAll(session, path, findText, replaceText, options,
						request.getResourceResolver(), finderType);
			} else {
				String strResult = replacer.replaceAllInFile(session, path, findText, replaceText, options,
						request.getResourceResolver());
				results.put(path, strResult);
				session.save();
			}
			// Per-path messages are empty on success, so failures show in the values of a success
			// response, not in the HTTP status.
			ReplaceResult result = new ReplaceResult(results);
			Gson gson = new Gson();
			String strRetVal = gson.toJson(result);
			ResponseUtils.sendSuccessResponse(response, strRetVal);
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in replace all");
			LOG.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
		}
	}

	protected void bindReplacer(Replacer replacer) {
		this.replacer = replacer;
	}

	protected void unbindReplacer(Replacer replacer) {
		// Clears the reference only when the instance being unbound is the one held, so a newer
		// binding is kept.
		if (this.replacer == replacer) {
			this.replacer = null;
		}
	}

}
