/*
 * Lists the two publish output types: partial publish and generate output.
 */
package com.adobe.fmdita.common;

public enum PublishOutputType {
	PARTIAL_PUBLISH, GENERATEOUTPUT
}
