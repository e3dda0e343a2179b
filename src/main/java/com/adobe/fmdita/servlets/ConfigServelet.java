/*
 * Returns configuration values as plain UTF-8 text, using the bound ConfigManagerUtil. A single
 * configName value is printed directly. When only configNames is given, it is parsed as a JSON
 * array of names, and the looked-up values are printed as one bracketed, comma-separated list. Any
 * failure yields a 400 with a technical-error text.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths={"/bin/fmdita/configuration" },methods = { "GET" },metatype=false)

public class ConfigServelet extends SlingAllMethodsServlet
{
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	// Injected through bindCfgMgr and cleared through unbindCfgMgr.
	@Reference
	ConfigManagerUtil cfgMgr;


	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
		try
		{ 
			String configName = request.getParameter("configName");
			response.setContentType("text/plain;charset=utf-8");
			String configNames = request.getParameter("configNames");
			// configName wins when both parameters are sent; when neither is sent, the else branch
			// asks the manager for a null name.
			if(configName == null && configNames != null)
			{
			// Example: configNames=["a","b"] with values va and vb prints "[va, vb]", because
			// Arrays.toString adds no JSON quoting.
			JSONArray configs= new JSONArray(configNames);
			String[] configValues = new String[configs.length()];
			for (int i = 0; i < configs.length(); ++i) {
				// Each value is turned into its toString text before it is joined.
				configValues[i] = cfgMgr.getConfig(configs.getString(i)).toString();
		      }
			response.getWriter().print(Arrays.toString(configValues));
		    	}else
		    {
		    response.getWriter().print(cfgMgr.getConfig(configName));
		    }
			response.setStatus(HttpServletResponse.SC_OK);   			
		} catch (Exception e) {
			DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to get configuration");
			log.warn("Error: Unable to get configuration {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"text/plain;charset=utf-8");
		}
	}

	/*
	 * Function to bind configuration manager
	 */
	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	/*
	 * Function to unbind configuration manager
	 */
	protected void unbindCfgMgr(ConfigManagerUtil util) {
		// Clears the field only if the departing instance is the one bound.
		if (this.cfgMgr == util) {
			this.cfgMgr = null;
		}
	}
}
