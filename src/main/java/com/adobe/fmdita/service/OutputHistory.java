package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

/**
 * Keeps a history node per output generation run of a source map.
 */
public interface OutputHistory {

	/**
	 * Creates and saves a new history node for one run on the source at sourcePath.
	 */
	NodeHolder generateOutputHistoryNode(String sourcePath, State state);
}
