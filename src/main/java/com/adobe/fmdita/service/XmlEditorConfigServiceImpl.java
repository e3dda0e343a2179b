/*
 * Holds a read-only copy of the component's configuration properties and answers key lookups from
 * it. activate runs on activation and on every modification, replacing the whole map at once.
 * Before activation every key gives null.
 */
package com.adobe.fmdita.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * The XML editor configuration: the component's properties, with the defaults declared here.
 */
@Component(metatype = true, immediate = true, label = "DXML XML Editor Configuration")
@Service(XmlEditorConfigService.class)
public class XmlEditorConfigServiceImpl implements XmlEditorConfigService {

	/**
	 * The boolValue default of true is what getConfig returns for this key unless it is configured
	 * otherwise.
	 */
	@Property(boolValue = true, label = "Hide the old map editor")
	static final String HIDE_OLDMAPEDITOR = "fmdita.hide.oldmapeditor";

	private Map<String, Object> values = Collections.emptyMap();

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		// The copy keeps later changes to the passed map from showing here.
		values = Collections.unmodifiableMap(new HashMap<>(properties));
	}

	@Override
	public Object getConfig(String key) {
		return values.get(key);
	}
}
