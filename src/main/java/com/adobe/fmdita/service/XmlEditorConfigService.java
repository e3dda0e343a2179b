package com.adobe.fmdita.service;

/**
 * Configuration values of the XML editor, by key (e.g. "fmdita.hide.oldmapeditor").
 */
public interface XmlEditorConfigService {

	/**
	 * The value of the key, or null when it is not configured.
	 */
	Object getConfig(String key);
}
