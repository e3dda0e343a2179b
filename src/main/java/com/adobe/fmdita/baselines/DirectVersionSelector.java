package com.adobe.fmdita.baselines;

/**
 * Always returns the same value for all selections. Clients should be careful
 * about using DirectVersionSelector as the next in the chain, as selection will
 * never go past this stage if it is, with the result that any default selection
 * never occurs.
 * 
 */
public class DirectVersionSelector extends DefaultVersionSelector {

	public String version;

	public DirectVersionSelector(String v) {
		this.version = v;
	}

	/**
	 * Return the associated value for the key.
	 * @throws Exception 
	 */
	public BaselineRef select(String path) throws Exception {
		// The path is ignored and a new ref is built on every call, so no selector after this one
		// is ever reached.
		BaselineRef baselineRef = new BaselineRef();
		
		baselineRef.activeVersion = version;
		baselineRef.selectedVersion = version;
		return baselineRef;
	}	

}
