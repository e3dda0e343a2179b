/*
 * Exposes two compile-time constant flags, both true, through static getters.
 */
package com.adobe.fmdita.common;

public class Environment {

	
	public static final boolean ISUUID = true;
	public static final boolean ISCLOUD = true;
	
	public static boolean isUUID(){
		return ISUUID;
	}
	
	public static boolean isCLOUD(){
		return ISCLOUD;
	}
	
	
}
