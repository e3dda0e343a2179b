/*
 * Starts a conversion into DITA in the repository, using the requester's JCR session. The
 * operation parameter selects Word, HTML or IDML conversion through ConversionUtils. Each
 * conversion receives the input file path, the destination path and a createRev flag, and Word
 * also receives a style-to-tag map. An unknown operation converts nothing but still answers 200;
 * any exception becomes a 400 with a JSON error.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.conversionutils.ConversionUtils;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths={"/bin/fmdita/conversion" },methods = { "GET" },metatype=false)

public class ConversionServelet extends SlingAllMethodsServlet
{
	private final Logger log = LoggerFactory.getLogger(this.getClass());


	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
		try
		{ 
			   Session session= request.getResourceResolver().adaptTo(Session.class);  
			   String operation = request.getParameter("operation");
			   String inputFile = request.getParameter("inputFile");
			   String destPath = request.getParameter("destPath");			   			   
			   // Only the exact text "true" turns createRev on. A missing createRev parameter
			   // throws here and ends in the catch's 400.
			   boolean createRev = request.getParameter("createRev").equals("true");
			   // A missing operation parameter likewise throws and is answered with 400.
			   if(operation.equals("word2dita"))
			   {
			   // The map is forwarded as received and is read only for word2dita.
			   String style2tagMap = request.getParameter("style2tagMap");
			   ConversionUtils.convertWordToDita(session, inputFile, destPath, style2tagMap, createRev);
			   }
			   else if(operation.equals("html2dita"))
			   {
				   ConversionUtils.convertHtmlToDita(session, inputFile, destPath, createRev);
			   }
			   else if(operation.equals("idml2dita"))
			   {
				   ConversionUtils.convertIdmlToDita(session, inputFile, destPath, createRev);
			   }
			// Reached only after the chosen conversion call has returned without throwing.
			response.setStatus(HttpServletResponse.SC_OK);   			
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in conversion");
			log.warn("Error: Unable to get configuration {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}
	}
}
