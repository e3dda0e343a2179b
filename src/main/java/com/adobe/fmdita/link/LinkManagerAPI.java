/*
 * Exposes one HTTP endpoint for link management: the "operation" request parameter picks a branch,
 * and most branches hand off to the injected LinkManager, then write its result as JSON. GET
 * serves a content reuse report as JSON or as a CSV download. POST covers reference lookups, batch
 * moves, link fixing, UUID appending, link status and asynchronous move properties. Any exception
 * in either handler, including a missing "operation", is answered with status 432 and the
 * exception text as the body.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.JsontoCSV;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.adobe.fmdita.uuid.UuidUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.mime.MimeTypeService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Servlet class for link manager
 * 
 */
@SlingServlet(paths = "/bin/linkmanager", methods = "POST,GET", metatype=false)
public class LinkManagerAPI extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -7238571101666433765L;
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	/**
	 * Injected services; the bind and unbind methods at the end of the class set and clear these
	 * fields.
	 */
	@org.apache.felix.scr.annotations.Reference
	LinkManager linkManager;
	
	@org.apache.felix.scr.annotations.Reference
	MimeTypeService mimeTypeService;
	
	protected static final GsonBuilder builder = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation();	// only fields annotated with @Expose will be used
	/**
	 * Used by every POST branch that serializes a map, except the non-detailed backward-reference
	 * branch, which builds its own Gson.
	 */
	protected static final Gson gson = builder
			.registerTypeAdapter(Reference.class, new ReferenceAdapter()) 	//Adapter for serializing the Reference object
			.create();
			
	/**
	 * Handles only "getReuseReport" and "reusereporttocsv", both built from
	 * linkManager.handleGetReuseReport for "folderPath"; any other operation value leaves the
	 * response without a body.
	 */
	@Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
        	
        	String operation=request.getParameter("operation");
        	Session session = request.getResourceResolver().adaptTo(Session.class);
        	
        	if (operation.equals("getReuseReport")){
        		String folderPath=request.getParameter("folderPath");
        		String metadatajson = linkManager.handleGetReuseReport(session, folderPath);
				response.setContentType("application/json;charset=utf-8");
      			response.getWriter().println(metadatajson);
      			response.setStatus(HttpServletResponse.SC_OK);
        	}else if (operation.equals("reusereporttocsv")){
        		String folderPath=request.getParameter("folderPath");
        		String metadatajson = linkManager.handleGetReuseReport(session, folderPath);
        	
        		// The report must be a JSON object with a "topicList" array, otherwise a
        		// JSONException is thrown and the catch answers 432.
        		JSONObject jsnobject = new JSONObject(metadatajson);
        		
        		JSONArray jsonArray = jsnobject.getJSONArray("topicList");
        		// prepareforCSV gets the same array that is converted on the next line, so any
        		// change it makes appears in the CSV.
        		linkManager.prepareforCSV(jsonArray);
        		
        		String csvString = JsontoCSV.ConverttoCSV(jsonArray);
        		
				// The attachment disposition makes a browser save the body as
				// ContentReuseReport.csv instead of showing it.
				response.setHeader("Content-Disposition", "attachment; filename=\"ContentReuseReport.csv\"");
				response.setHeader("Content-Type", "text/csv");
      			response.getWriter().write(csvString);
        	}
     	}
        catch (Exception e) {
        	// 432 is not a standard HTTP status, so a client can tell these failures apart from
        	// ordinary server errors.
        	response.setStatus(432);
        	response.getWriter().write(e.toString());
        	response.getWriter().flush();
        	response.getWriter().close();
		}
    }
	

	/**
	 * Session, query manager and resolver are obtained before dispatch, so a failure there also
	 * ends in the 432 catch; an unmatched operation returns an empty response.
	 */
	@Override
	protected void doPost(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException {

		try {
			String operation=request.getParameter("operation");
			
			Session session = request.getResourceResolver().adaptTo(Session.class);
			
			QueryManager qm = session.getWorkspace().getQueryManager();
			
			ResourceResolver resolver = request.getResourceResolver();
			
			String decode;
			//get the references for the files in items parameter
			if (operation.equals("getrefs")){	
				// Items arrive as one string separated by semicolons: "a.dita;b.ditamap" decodes
				// and splits into two paths.
				decode=URLDecoder.decode(request.getParameter("items"),"UTF-8");
				
				String[] items=decode.split(";");

				HashMap<String,Object> json=new HashMap<String,Object>();
				linkManager.getLinks(session, qm, items, json);
				// "subop" must be present here; without it equals is called on null, the call
				// throws and the client gets 432.
				if(request.getParameter("subop").equals("move"))
					linkManager.addGuidLabelsToRefs(json, session);
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
				response.getWriter().flush();
				response.getWriter().close();
			
			} 
		
			else if (operation.equals("getforwardrefs")){	
				// When items is blank, the map stays empty and the response is "{}" with status
				// 200.
				HashMap<String,Object> json=new HashMap<String,Object>();
				if(request.getParameter("items")==null || StringUtils.isBlank(request.getParameter("items"))){
					log.debug("items parameter is null/blank in getforwardrefs");
				}else
				{
					decode=URLDecoder.decode(request.getParameter("items"),"UTF-8");
					
					String[] items=decode.split(";");
		
					linkManager.getForwardLinks(session, qm, items, json);
				}
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
				response.getWriter().flush();
				response.getWriter().close();
			
			} 
	
			//get the backward references of the items
			else if (operation.equals("getbackwardrefs")){	
				// Starts empty, so blank items give a 200 response with an empty body rather than
				// JSON.
				String jsonstr = StringUtils.EMPTY;
				if(request.getParameter("items")==null || StringUtils.isBlank(request.getParameter("items"))){
					log.debug("items parameter is null/blank in getbackwardrefs");
				}else
				{
					decode=URLDecoder.decode(request.getParameter("items"),"UTF-8");
			
					String[] items=decode.split(";");
					
					Map<String, List<BackwardRefModel>>json1=linkManager.getBackwardLinks(session, qm, items);
					String detailed = request.getParameter("detailed");
					// Only the presence of "detailed" counts; any value, even an empty one,
					// selects the UI format.
					if(detailed != null) {
						// getBackLinksUIData returns null when there is no "backwardRefs" entry,
						// and calling toString on that null ends in the 432 catch.
						JSONArray array = this.getBackLinksUIData(json1,session);
						jsonstr = array.toString();
					}else{
						 // This local Gson hides the static one: it applies BackwardRefModel's
						 // serializer, pretty-prints, and does not filter on @Expose.
						 Gson gson = new GsonBuilder()
						  .registerTypeAdapter(BackwardRefModel.class, BackwardRefModel.getSerializer())
						  .setPrettyPrinting()
						  .create();
						 jsonstr=gson.toJson(json1);
					}
				}
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().write(jsonstr);
				response.getWriter().flush();
				response.getWriter().close();
			
			}
			//move in batches of files
			else if (operation.equals("bulkmove")){	
				// Both move operations write their own response, so this branch does not touch it.
				linkManager.moveInBatches(request, response);
			}
			else if (operation.equals("bulkmove.msgs")){	
				linkManager.moveInBatchesMsgs(request, response);
			}
			else if (operation.equals("fixlinks")){	
				// Nothing is written back, so the client sees an empty body with the default
				// status unless fixPathLinks writes one.
				linkManager.fixPathLinks(request);
			}
			else if (operation.equals("appenduuid")){	
				String json=linkManager.appendUUID(request);

				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				
				response.getWriter().write(json);
				response.getWriter().flush();
				response.getWriter().close();
			}
			
			else if (operation.equals("uuid.fixlinks")){	
				// "srcs" may repeat to give several source paths; unlike items in the branches
				// above, these values are not URL-decoded here.
				String[] srcPaths=request.getParameterValues("srcs");
				String dest=request.getParameter("dest");
				linkManager.fixUuidLinks(srcPaths, dest, mimeTypeService, resolver, null);
			}
			
			else if (operation.equals("linkstatus")){
				// Items are split without URL decoding, and a missing items parameter throws and
				// yields 432.
				String[] items=request.getParameter("items").split(";");
				HashMap<String,Boolean> json=new HashMap<String,Boolean>();
				linkManager.getLinksStatus(session, items, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
			
			else if (operation.equals("categorizelinks")){
				String[] items=request.getParameter("items").split(";");
				HashMap<String,Object> json=new HashMap<String,Object>();
				linkManager.categorizeLinks(session, resolver, items, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
			
			else if (operation.equals("getfullrefs")){
				String ditamap=request.getParameter("ditamap");
				String[] items=request.getParameter("items").split(";");
				HashMap<String,Object> json=new HashMap<String,Object>();
				linkManager.getFullLinks(session, ditamap, items, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
			
			else if (operation.equals("getconrefs")){
				String ditamap=request.getParameter("ditamap");
				String[] items=request.getParameter("items").split(";");
				HashMap<String,Object> json=new HashMap<String,Object>();
				linkManager.getConrefs(session, ditamap, items, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
			
			else if (operation.equals("addasyncmoveprop")){
				// Every parameter here is required except uncheckedbackwardRefs, which falls back
				// to an empty string when absent.
				String srcPathString = URLDecoder.decode(request.getParameter("srcPath"),"UTF-8");
				String destPath=URLDecoder.decode(request.getParameter("destPath"),"UTF-8");
				String destNames = URLDecoder.decode(request.getParameter("destNames"),"UTF-8");
				String forwardRefs = URLDecoder.decode(request.getParameter("forwardRefs"),"UTF-8");
				String backwardRefs = URLDecoder.decode(request.getParameter("backwardRefs"),"UTF-8");
				String uncheckedbackwardRefs = request.getParameter("uncheckedbackwardRefs") != null ? URLDecoder.decode(request.getParameter("uncheckedbackwardRefs"),"UTF-8") : "";
				String allAssets = URLDecoder.decode(request.getParameter("allassets"),"UTF-8");
				// Boolean.valueOf gives true only for "true" in any letter case; a missing or
				// other value means false.
				Boolean rename = Boolean.valueOf(request.getParameter("rename"));
				HashMap<String,Object> json=new HashMap<String,Object>();
				AsyncMoveModel asyncMoveModel = new AsyncMoveModel(srcPathString,destPath,destNames,
						forwardRefs,backwardRefs,uncheckedbackwardRefs,allAssets,rename);
				linkManager.addAsyncPropertyToNode(session, asyncMoveModel, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
			
			else if (operation.equals("removeasyncmoveprop")){
				String srcPathString = request.getParameter("srcPath");
				HashMap<String,Object> json=new HashMap<String,Object>();
				// Called through the LinkManager class, not the injected instance; srcPath is used
				// without URL decoding.
				LinkManager.removeAsyncPropertyToNode(session, srcPathString, json);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				String jsonstr=gson.toJson(json);
				response.getWriter().write(jsonstr);
			}
		}

		catch (Exception e) {
			// Logged at info level with the stack trace before the client receives the 432
			// response.
			log.info("Error! in LinkManager API", e);
			
			response.setStatus(432);
        	response.getWriter().write(e.toString());
        	response.getWriter().flush();
        	response.getWriter().close();
			
		}
	}
	
	/**
	 * Reads only the "backwardRefs" entry of the map and turns each model into one JSON object, in
	 * list order; entries can be null when getBackLinksJson fails.
	 */
	private JSONArray getBackLinksUIData(Map<String, List<BackwardRefModel>> backWardLinks, Session session) {
		if( backWardLinks == null || backWardLinks.get("backwardRefs") == null)
			return null;
		List<BackwardRefModel> backRefs = backWardLinks.get("backwardRefs");
		JSONArray jsonArray = new JSONArray();
		backRefs.forEach(backRef ->{
			JSONObject obj = this.getBackLinksJson(backRef, session);
			jsonArray.put(obj);
		});
		return jsonArray;
	}

	/**
	 * Builds {"path": ..., "refs": [...]}, where refs lists only map files (extensions in
	 * DITAMAP_EXT_LIST), each with guid, title and path.
	 */
	private JSONObject getBackLinksJson(BackwardRefModel backwardRefModel, Session session) {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonObject.put("path", backwardRefModel.getPath());
			// The array is attached before it is filled; the object keeps the same array instance,
			// so the refs added later still appear in the output.
			jsonObject.put("refs", jsonArray);
		} catch (JSONException e1) {
			log.warn("Error: Failed to put data in JSON object for backref API", e1);
			return null;
		}
		backwardRefModel.getRefs().stream().filter(ref ->
		 ref != null && PathUtils.checkExtension(ref, UtilConstants.DITAMAP_EXT_LIST))
		.forEach(ref->{
			JSONObject refObject = new JSONObject();
			try {
				refObject.put("guid", UuidUtils.getUUID(ref, session));
				refObject.put("title", FileUtils.getDocumentTitle(ref, session));
				refObject.put("path", ref);
			} catch (JSONException e) {
				// The ref object is still appended after this failure, so it may carry only the
				// keys set before the exception.
				log.warn("Error: Failed adding data in JSON object to serialize backreferences", e);
			}
			jsonArray.put(refObject);
		});
		return jsonObject;
	}
	
	protected void bindLinkManager(final LinkManager linkManager) {
	    this.linkManager = linkManager;
	}
	  
	/**
	 * Clears the field only if the service going away is the one currently held, so a newer
	 * binding is not erased.
	 */
	protected void unbindLinkManager(final LinkManager linkManager) {
	    if (this.linkManager == linkManager) {
	    	this.linkManager = null;
	    }
	}
	
	protected void bindMimeTypeService(final MimeTypeService mimeTypeService) {
	    this.mimeTypeService = mimeTypeService;
	}
	  
	/**
	 * Same rule as unbindLinkManager: a newer MimeTypeService bound before the old one is released
	 * stays in place.
	 */
	protected void unbindMimeTypeService(final MimeTypeService mimeTypeService) {
	    if (this.mimeTypeService == mimeTypeService) {
	    	this.mimeTypeService = null;
	    }
	} 

}
