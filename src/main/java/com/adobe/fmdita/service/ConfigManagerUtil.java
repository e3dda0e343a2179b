package com.adobe.fmdita.service;

import java.util.Map;

/**
 * The bundle's configuration values, by key (e.g. "postprocess.enablelaunchers").
 */
public interface ConfigManagerUtil {

	/**
	 * The value of the key, or null when it is not configured.
	 */
	Object getConfig(String key);

	/**
	 * All configured values.
	 */
	Map<String, Object> getValues();
}
