package com.adobe.fmdita.service;

import java.util.function.BiConsumer;

/**
 * Tells interested parties this instance's Sling id and whether it is the cluster leader.
 */
public interface TopologyUpdateProvider {

	/**
	 * Registers the consumer; it gets the current (slingId, isLeader) at once and again on every
	 * change.
	 */
	void onTopologyUpdate(BiConsumer<String, Boolean> consumer);
}
