package com.adobe.fmdita.service;

/**
 * Host-version dependent values: the host version and where workflow models live.
 */
public interface AEMVars {

	String getAEMVersion();

	String getWorkflowRoot();

	/**
	 * The repository path of the workflow model with that key, e.g. "/models/publishditamap".
	 */
	String getWorkflowModel(String wfModelKey);
}
