/*
 * Holds the resource type path of the DITA head component.
 */
package com.adobe.fmdita.common;

public final class ComponentConstants {
	public final static String HEAD_COMPONENT = "fmdita/components/dita/head";
}
