package com.adobe.fmdita.common;

import org.apache.commons.lang.StringUtils;

/**
 * Node and URL manipulation helper functions.
 */
public class NodeUrlUtil
{

	/** The Constant SEPERATOR. */
	public static final String SEPERATOR="/";
	
	/** The Constant JCR_CONTENT. */
	public static final String JCR_CONTENT="jcr:content";

	/**
	 * Appends a slash ({@code /}) to the end of a given JCR node path string. If the
	 * string ends with a slash already, it stays unchanged. Handles {@code null}
	 * input gracefully, returning a single slash.
	 *
	 * @param str
	 *            the URL to modify.
	 * @return URL ending with a slash.
	 */
	public static String appendSlash(String str)
	{
		str = str != null ? str : "";
		if (!str.endsWith(SEPERATOR))
		{
			str += SEPERATOR;
		}
		return str;
	}

	/**
	 * Changes the last extension in an URL, or simply appends one if there is no
	 * extension yet.
	 *
	 * @param path
	 *            the URL to modify.
	 * @param ext
	 *            the extension with or without leading period.
	 * @return the modified URL.
	 */
	public static String changeExtension(String path, String ext)
	{
		if (path == null || ext == null)
		{
			return path;
		}
		// Leading and trailing dots are stripped, so ".xml" and "xml" give the same result.
		ext = StringUtils.strip(ext, ".");
		int lastIndex = path.lastIndexOf('.');
		if (lastIndex < path.lastIndexOf(SEPERATOR))
		{
			lastIndex = -1;
		}
		// Only a dot in the last segment counts, for example "a/b.c/d" with "xml" gives
		// "a/b.c/d.xml", since dots in earlier segments are not extensions.
		path = path.substring(0, lastIndex == -1 ? path.length() : lastIndex);
		path = path + "." + ext;
		return path;
	}

	/**
	 * Appends a child node path to a parent node path, adding a slash
	 * ({@code /}) after the parent if it does not end with one.
	 *
	 * @param path
	 *            the parent node path.
	 * @param append
	 *            the child node path.
	 * @return the child node appended to the parent node.
	 */
	public static String appendPath(String path, String append)
	{
		return appendSlash(path) + append;
	}

	/**
	 * Ensures that the result of {@code path} is the URL to a JCR node's 
	 * {@code jcr:content} child.
	 * Appends child node {@code jcr:content} to {@code path} without creating any 
	 * duplications or invalid slashes. Effectively, {@code path} can either be
	 * <ul>
	 * <li>a URL ending with {@code jcr:content}</li>
	 * <li>a URL ending with {@code /}</li>
	 * <li>a URL ending with neither</li>
	 * </ul>
	 * All cases will result in a valid URL ending with {@code '/jcr:content'}.
	 * @param path
	 *            the URL to modify.
	 * @return the modified URL.
	 */
	public static String appendSafeJCRContent(String path)
	{
		// The slash is stripped before jcr:content, so "/a/jcr:content/" and "/a/" both become
		// "/a/jcr:content".
		path = removeSuffix(removeSuffix(path, SEPERATOR), JCR_CONTENT);
		return appendPath(path, JCR_CONTENT);
	}

	/**
	 * Appends child node path {@code jcr:content} to a parent node path.
	 *
	 * @param path
	 *            the parent node path.
	 * @return the modified path.
	 * @see #appendPath(String, String).
	 */
	public static String appendJCRContent(String path)
	{
		return appendPath(path, JCR_CONTENT);
	}

	/**
	 * Removes the suffix from a URL if it ends with it.
	 *
	 * @param str
	 *            the URL to modify.
	 * @param suffix
	 *            the suffix to be removed.
	 * @return the modified URL.
	 */
	public static String removeSuffix(String str, String suffix)
	{
		// A null str throws; unlike appendSlash, there is no null handling here.
		if (str.endsWith(suffix))
		{
			return str.substring(0, str.length() - suffix.length());
		}
		return str;
	}

}
