/*
 * Carries the parameters of a deferred move and persists them on a repository node: source and
 * destination paths, destination items, reference lists, the full asset list and a rename flag.
 * saveToNode turns the model into JSON with Gson and stores the UTF-8 bytes as the binary property
 * fmasyncmoveobj. getFromToNode reads that property back and rebuilds the model, so both methods
 * must agree on the property name and the field layout.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.XUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.sling.api.resource.LoginException;

public class AsyncMoveModel {
	private String srcPath;
	private String destPath;
	private String destItems;
	private String forwardRefs;
	private String backwardRefs;
	private String uncheckedbackwardRefs;
	private String allAssets;
	private Boolean rename;
	public String getSrcPath() {
		return srcPath;
	}
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	public String getDestPath() {
		return destPath;
	}
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	public String getDestItems() {
		return destItems;
	}
	public void setDestItems(String destItems) {
		this.destItems = destItems;
	}
	public String getForwardRefs() {
		return forwardRefs;
	}
	public void setForwardRefs(String forwardRefs) {
		this.forwardRefs = forwardRefs;
	}
	public String getBackwardRefs() {
		return backwardRefs;
	}
	public void setBackwardRefs(String backwardRefs) {
		this.backwardRefs = backwardRefs;
	}
	public String getUncheckedbackwardRefs() {
		return uncheckedbackwardRefs;
	}
	public void setUncheckedbackwardRefs(String uncheckedbackwardRefs) {
		this.uncheckedbackwardRefs = uncheckedbackwardRefs;
	}
	public String getAllAssets() {
		return allAssets;
	}
	public void setAllAssets(String allAssets) {
		this.allAssets = allAssets;
	}
	public Boolean getRename() {
		return rename;
	}
	public void setRename(Boolean rename) {
		this.rename = rename;
	}
	/**
	 * Gives Gson a no-argument constructor for building instances from JSON.
	 */
	public AsyncMoveModel() {
		
	}
	
	public AsyncMoveModel (String srcPath, String destPath, String destItems) {
		this.srcPath = srcPath;
		this.destPath = destPath;
		this.destItems = destItems;
	}
	
	public AsyncMoveModel (String srcPath, String destPath, String destItems, String forwardRefs, 
			String backwardRefs, String uncheckRefs, String allAssets, Boolean rename) {
		// Null string arguments other than the two paths become empty strings; srcPath, destPath
		// and rename are stored as given, so they may stay null.
		this.srcPath = srcPath;
		this.destPath = destPath;
		this.destItems = destItems == null ? "" : destItems;
		this.forwardRefs = forwardRefs == null ? "" : forwardRefs;
		this.backwardRefs = backwardRefs == null ? "" : backwardRefs;
		this.uncheckedbackwardRefs = uncheckRefs == null ? "" : uncheckRefs;
		this.allAssets = allAssets == null ? "" : allAssets;
		this.rename = rename;
	}
	
	public static void saveToNode (Session session, Node node, AsyncMoveModel currentObject) throws RepositoryException, LoginException {
		Gson gson = new Gson();
		// Gson leaves out null fields by default, so those fields read back as null after a save
		// and load.
		String currentObjectString = gson.toJson(currentObject);
		
		ValueFactory factory = session.getValueFactory();
		InputStream is = new ByteArrayInputStream(currentObjectString.getBytes(StandardCharsets.UTF_8));
		Binary binary = factory.createBinary(is);
		// Like any JCR property change, this stays pending until the caller saves the session.
		node.setProperty("fmasyncmoveobj", binary);
	}
	

	public static AsyncMoveModel getFromToNode (Session session, Node node) throws RepositoryException {
		Gson gson = new Gson();
		// Throws if the node has no fmasyncmoveobj property, because getProperty does not return
		// null.
		InputStream is = node.getProperty("fmasyncmoveobj").getBinary().getStream();
		String currentObjectString = XUtils.convertStreamToString(is);
		AsyncMoveModel currentObject = gson.fromJson(currentObjectString, AsyncMoveModel.class);
		return currentObject;
	}
}
