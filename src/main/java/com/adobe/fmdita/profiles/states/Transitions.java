/*
 * One allowed move from one state to another, optionally limited to listed groups or users.
 */
package com.adobe.fmdita.profiles.states;

public class Transitions {
	String from;
	String to;
	String[] groups;
}
