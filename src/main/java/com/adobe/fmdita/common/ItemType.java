package com.adobe.fmdita.common;

/**
 * The Enum ItemType.
 */
public enum ItemType
{
	DITAMAP("Ditamap"),
	DITATOPIC("Dita Topic"),
	VIDEO("Video"),
	AUDIO("Audio"),
	JPG_IMAGE("JPG Image"),
	JPEG_IMAGE("JPEG Image"),
	PNG_IMAGE("PNG Image"),
	BMP_IMAGE("BMP Image"),
	SVG_IMAGE("SVG Image"),
	ICO_IMAGE("ICO Image"),
    GIF_IMAGE("GIF Image");

	/** The value. */
	private final String value;

	/**
	 * Instantiates a new item type.
	 *
	 * @param val
	 *            the val
	 */
	private ItemType(String val)
	{
		value = val;
	}

	/**
	 * From string.
	 *
	 * @param text
	 *            the text
	 * @return the item type
	 */
	public static ItemType fromString(String text)
	{
		// Matches on the display label, not the constant name, ignoring case; "png image" gives
		// PNG_IMAGE but "PNG_IMAGE" gives null.
		for (ItemType datatype : ItemType.values())
		{
			if (datatype.value.equalsIgnoreCase(text))
			{
				return datatype;
			}
		}
		// Null, not an exception, for unknown or null text, so callers must check the result.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
