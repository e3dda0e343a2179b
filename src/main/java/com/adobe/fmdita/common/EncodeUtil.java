package com.adobe.fmdita.common;

import org.apache.jackrabbit.util.Text;

/**
 * Encoding helpers for repository paths used in URIs.
 */
public class EncodeUtil {

	/**
	 * Percent-encodes every character of the path except the unreserved ones and '/', e.g.
	 * "/content/dam/a b.dita" gives "/content/dam/a%20b.dita".
	 */
	public static String escapePath(String path) {
		// Characters outside the kept set become %XX escapes of their UTF-8 bytes.
		return Text.escapePath(path);
	}
}
