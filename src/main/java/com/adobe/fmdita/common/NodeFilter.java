package com.adobe.fmdita.common;

import javax.jcr.Session;

/**
 * The Interface NodeFilter.
 */
@FunctionalInterface
public interface NodeFilter
{
	
	/**
	 * Filter.
	 *
	 * @param session
	 *            the session
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	boolean filter(Session session, String path);
}
