package com.adobe.fmdita.common;

/**
 * The Class Key.
 */
public class Key
{
	String ditamap;

	String href;

	String content;

	String childKeys;

	/**
	 * Instantiates a new key.
	 *
	 * @param ditamap
	 *            the ditamap
	 * @param href
	 *            the href
	 * @param content
	 *            the content
	 */
	public Key(String ditamap,String href,String content)
	{
		this.ditamap = ditamap;
		this.href = href;
		this.content = content;
		childKeys = "";
	}

	public String getDitamap()
	{
		return ditamap;
	}

	public String getHref()
	{
		return href;
	}

	/**
	 * Adds the child key.
	 *
	 * @param key
	 *            the key
	 */
	public void addChildKey(String key)
	{
		if (childKeys == null || childKeys.isEmpty())
		{
			childKeys = key;
		}
		else
		{
			// Child keys are kept as one comma-joined string, for example "a" then "b" gives
			// "a,b".
			childKeys += "," + key;
		}
	}
}
