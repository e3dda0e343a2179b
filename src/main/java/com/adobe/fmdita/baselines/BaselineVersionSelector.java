package com.adobe.fmdita.baselines;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

/**
 * Selects the version recorded for a path in a baseline or in a given path to
 * version map, falling back to the next selector in the chain.
 * 
 */
public class BaselineVersionSelector extends DefaultVersionSelector {

	private HashMap<String, BaselineRef> pathMap;

	private Session session;

	private Baseline baseline;

	public HashMap<String, BaselineRef> getPathMapForBaselineSelector() {
		return pathMap;
	}

	public Baseline getBaseline() {
		return baseline;
	}

	public BaselineVersionSelector(Baseline bl, Session session) {
		this.baseline = bl;
		this.pathMap = new HashMap<String, BaselineRef>();
		// Must run after pathMap is created, since it writes into it.
		constructPathMapFromBaseline(bl);
		this.session = session;
	}

	/**
	 * Map keys are paths and values are version names; active and selected versions both get the
	 * same value.
	 */
	public BaselineVersionSelector(HashMap<String, String> versions,
			Session session) {
		this.pathMap = new HashMap<String, BaselineRef>();
		this.baseline = null;
		constructPathMapFromMap(versions);
		this.session = session;
	}

	public BaselineRef select(String path) throws Exception {

		BaselineRef verName;
		if (pathMap.containsKey(path)) {
			verName = pathMap.get(path);
			return verName;
		} else {
			// No null check on next: a path absent from the map with no next selector set throws a
			// NullPointerException.
			return next.select(path);
		}

	}

	/**
	 * Adds the direct and indirect references of the baseline to the path map
	 * 
	 * @param bl
	 */
	public void constructPathMapFromBaseline(Baseline bl) {
		for (int i = 0; i < bl.directRefs.size(); i++) {
			BaselineRef bref = bl.directRefs.get(i);
			// Indirect refs are put after direct refs, so when both hold the same coPath the
			// indirect entry wins.
			pathMap.put(bref.coPath, bref);
		}
		for (int i = 0; i < bl.indirectRefs.size(); i++) {
			BaselineRef bref = bl.indirectRefs.get(i);
			pathMap.put(bref.coPath, bref);
		}
	}

	private void constructPathMapFromMap(HashMap<String, String> versions) {
		for (Map.Entry<String, String> entry : versions.entrySet()) {
			BaselineRef bref = new BaselineRef();
			bref.activeVersion = entry.getValue();
			bref.selectedVersion = entry.getValue();
			pathMap.put(entry.getKey(), bref);
		}
	}

}
