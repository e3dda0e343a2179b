package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Values shared across the bundle.
 */
public class UtilConstants {

	/**
	 * The sling.home directory; set by the profile services when they initialise.
	 */
	public static String SLING_HOME;

	/**
	 * Extensions of DITA map files.
	 */
	public static final List<String> DITAMAP_EXT_LIST = Collections.unmodifiableList(Arrays.asList(".ditamap", ".bookmap"));

	/**
	 * Authentication info for a resolver of the bundle's service user.
	 */
	public static final Map<String, Object> serviceUserParams = Collections
			.unmodifiableMap(Collections.<String, Object>singletonMap(ResourceResolverFactory.SUBSERVICE, "fmdita-serviceuser"));
}
