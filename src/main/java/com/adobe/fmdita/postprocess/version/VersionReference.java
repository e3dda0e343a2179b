package com.adobe.fmdita.postprocess.version;

import java.util.HashMap;
import java.util.Map;

class VersionReference {

	/**
	 * Maps each referenced href of a version to its GUID.
	 * Stored in json form and fetched as a string.
	*/

	Map<String, String> refs;

	/**
	 * Starts with an empty map so a version with no links has refs that are not null.
	 */
	VersionReference() {

		super();
		refs = new HashMap<>();

	}

}
