package com.adobe.fmdita.docstateutil;

import com.adobe.fmdita.common.MiscUtils;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read and write the docstate property stored under a document's
 * jcr:content/metadata node.
 */
public class DocumentStateUtil {
	protected static final Logger log = LoggerFactory.getLogger(DocumentStateUtil.class);
	
	/**
	 * Given a file path, and a jcr session, returns the file's currently
	 * set document state from its metadata node.
	 * 
	 * @param filePath
	 * @param session a jcr session
	 * @return the document state, or null if not defined, if the path is a folder, or on error
	 */
	public static String getDocState(String filePath, Session session){
		
		// For example, "/content/dam/a.dita" becomes "/content/dam/a.dita/jcr:content/metadata".
		String metadataPath = filePath + "/" + JcrConstants.JCR_CONTENT + "/" + "metadata";
		try {
			// A missing node or property throws here and ends in the catch below, so the caller
			// gets null.
			String primaryType = session.getNode(filePath).getProperty("jcr:primaryType").getString();
			//folders don't have a docstate, only documents do
			if(primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder") ){
				return null;
			}
			// A document without a metadata node also throws, so it is treated the same as having
			// no state.
			Node metadata = session.getNode(metadataPath);
			if(!metadata.hasProperty(DocumentStateConstants.DOC_STATE_PROPERTY)){
				return null;
			}
			return metadata.getProperty(DocumentStateConstants.DOC_STATE_PROPERTY).getString();
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}

	}
	
	/**
	 * Given '|'-separated file paths, and a jcr session, returns a JSON object
	 * mapping each path to its document state; paths without a state are left out.
	 * 
	 * @param filePaths
	 * @param session a jcr session
	 * @return the JSON object, or null on error
	 */
	public static JSONObject getDocStateForMany(String filePaths, Session session) {
		try {
			// Starts empty, so an empty input or a set of folders yields "{}" rather than null.
			JSONObject jsonObj = new JSONObject("{}");
			String[] selectors = MiscUtils.split(filePaths, "|");
			// Each path is looked up on its own; one failing path is left out and does not stop
			// the rest.
			for (String selector : selectors) {
				String docState = getDocState(selector, session);
				if(docState!=null)
					jsonObj.put(selector, docState);
			}
			return jsonObj;
		} catch (Exception e) {
			log.info("Error: ", e);
			return null;
		}
	}

	/**
	 * Sets the docstate property on the given filePath.
	 * Returns true without any change for a non-null filePath.
	 * 
	 * @param filePath
	 * @param docState
	 * @param session
	 * @return true or false depending on success
	 */
	@Deprecated
	public static boolean setDocState(String filePath, String docState,
			Session session) {
		
		try {
			if(filePath!=null)
				return true;
			
			// Missing stubs are created before the property is set, so a bare asset node still
			// gets a docstate.
			Node ascreated = session.getNode(filePath);
			
			//Make sure the jcr:content and metadata stubs have been made
			Node jcrContent = ascreated.hasNode(JcrConstants.JCR_CONTENT)? ascreated.getNode(JcrConstants.JCR_CONTENT): ascreated.addNode(JcrConstants.JCR_CONTENT, "dam:AssetContent");
			Node metadataContent = jcrContent.hasNode("metadata")? jcrContent.getNode("metadata"): jcrContent.addNode("metadata", "nt:unstructured");
			
			//Set the docstate
			metadataContent.setProperty(DocumentStateConstants.DOC_STATE_PROPERTY, docState);
			// The save covers every pending change in this session, not only the nodes touched
			// here.
			session.save();
			
		} catch (Exception e) {
			log.info("Error: ", e);
			return false;
		}
		
		return true;
	}
}
