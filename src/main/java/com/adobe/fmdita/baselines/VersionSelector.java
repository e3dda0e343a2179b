package com.adobe.fmdita.baselines;

/**
 * Select an appropriate version for a given path
 * 
 */
public interface VersionSelector {

	/**
	 * Return the associated value for the key.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public BaselineRef select(String path) throws Exception;

	/**
	 * Set the next in the selection chain
	 * 
	 * @param ver
	 * @return
	 */
	public VersionSelector setNext(VersionSelector ver);

}
