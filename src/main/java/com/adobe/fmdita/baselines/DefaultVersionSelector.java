package com.adobe.fmdita.baselines;

/**
 * Base class for selectors in a selection chain
 * 
 */
public abstract class DefaultVersionSelector implements VersionSelector {

	protected VersionSelector next;

	/* ===========================================================
	 * Interface methods
	 * ===========================================================
	 */

	/**
	 * Return the associated value for the key.
	 * 
	 * @param path
	 * @return
	 * @throws Exception 
	 */
	public abstract BaselineRef select(String path) throws Exception;
	
	/**
	 * Set the next in the selection chain
	 * @param ver
	 * @return
	 */
	public VersionSelector setNext(VersionSelector ver)
	{
		// Returns this rather than ver, so chained setNext calls all set the next of the same
		// selector.
		next = ver;
		return this;
	}
	
	/**
	 * Convenience method for invoking selection on the next in the chain.
	 * @param path
	 * @return
	 * @throws Exception 
	 */
	public BaselineRef goNext(String path) throws Exception
	{
		// The end of the chain yields null rather than throwing, so callers must handle a null
		// BaselineRef.
		if (next == null)
			return null;
		return next.select(path);
	}
}
