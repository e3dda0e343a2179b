/*
 * Mutable record of an ADDED or REMOVED change with its target, reference and link; the public
 * fields and setters write the same state.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.uuid.DitaLink;

public class Event {

	public EventType type;
	/**
	 * Qualified name needed because the imported Reference is a different type.
	 */
	public com.adobe.fmdita.uuid.Reference target;
	public Reference ref;
	public DitaLink ditaLink;
	
	public enum EventType {
		ADDED,REMOVED
	};
	
	public Event() {
		
	}
	
	public void setType(EventType et){
		type = et;
	}
	
	public void setTarget(com.adobe.fmdita.uuid.Reference target){
		this.target = target;
	}
	
	public void setReference(Reference ref){
		this.ref = ref;
	}

	public void setDitaLink(DitaLink ditaLink){
		this.ditaLink = ditaLink;
	}
	
	
}
