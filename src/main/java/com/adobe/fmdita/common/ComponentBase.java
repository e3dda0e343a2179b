/*
 * Holds arbitrary key/value settings while exposing only whitelisted keys through getValues;
 * getConfig reads any key.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentBase {

    protected Map<String, Object> cache = new HashMap<String, Object>();
    protected List<String> whiteListKeys = new ArrayList<String>();

    public void init(List<String> whiteListKeys){
        this.whiteListKeys = whiteListKeys;
    }

    public void setValue(String key, Object value){
        this.cache.put(key, value);
    }

    public Map<String, Object> getValues(){
        // Builds a new map on each call; the whitelist is scanned linearly per entry and null
        // values are kept.
        return this.cache.entrySet().stream().filter(entry -> this.whiteListKeys.indexOf(entry.getKey()) != -1)
                .collect(HashMap::new, (m,v)->m.put(v.getKey(), v.getValue()), HashMap::putAll);
    }
    
    /**
     * A value whose string form is empty counts as absent, so "" yields null just like a missing
     * key.
     */
    public Object getConfig(String config) {
    	Object cfg = cache.get(config);
    	if (cfg == null)
    		return null;
    	String temp = cfg.toString();
    	if (temp.length() == 0)
    		return null;
    	
    	return this.cache.get(config);
    }
}
