/*
 * Holds a string-keyed map of VersionReference objects, empty at start, and the baseversionuuid
 * string set by the constructor.
 */
package com.adobe.fmdita.postprocess.version;

import java.util.HashMap;
import java.util.Map;

public class VersionReferences {
	Map<String, VersionReference> refMap = new HashMap<String, VersionReference>();
	String baseversionuuid;
	
	public VersionReferences(String baseversionuuid)
	{		
		this.baseversionuuid =baseversionuuid;			
	}
	
	
}
