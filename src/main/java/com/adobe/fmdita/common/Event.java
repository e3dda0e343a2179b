package com.adobe.fmdita.common;

import com.adobe.fmdita.postprocess.Reference;

/**
 * A mutable holder that records whether a reference to a target node was added or removed.
 */
public class Event {

	public EventType type;
	public String target;
	public Reference ref;
	
	public enum EventType {
		ADDED,REMOVED
	};
	
	public Event() {
		
	}
	
	public void setType(EventType et){
		type = et;
	}
	
	public void setTarget(String pathOfNode){
		target = pathOfNode;
	}
	
	public void setReference(Reference ref){
		this.ref = ref;
	}
	
	
}
