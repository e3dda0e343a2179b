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
 * The bundle's configuration: the component's properties, with the defaults declared here.
 */
@Component(metatype = true, immediate = true, label = "DXML Configuration")
@Service(ConfigManagerUtil.class)
public class ConfigManagerUtilImpl implements ConfigManagerUtil {

	@Property(boolValue = true, label = "Enable post-processing of DITA files")
	static final String POSTPROCESS_ENABLELAUNCHERS = "postprocess.enablelaunchers";

	@Property(intValue = 1, label = "Post-processing threads")
	static final String POSTPROCESS_THREADS = "postprocess.threads";

	@Property(intValue = 5, label = "Size of the shared thread pool")
	static final String THREADPOOL_SIZE = "dxml.threadPool.size";

	@Property(boolValue = false, label = "Move the older file when an uploaded file has a duplicate UUID")
	static final String UUID_DUPLICATE_MOVE_OLD = "uuid.duplicate.move.old";

	/**
	 * This matches a single character, not a whole node name.
	 */
	@Property(value = "[a-zA-Z0-9_. -]", label = "Pattern of one character valid in a node name")
	static final String VALID_CHARACTERS = "valid.characters";

	@Property(boolValue = false, label = "Create a first version of new content")
	static final String CREATE_VER_NEW_CONTENT = "create.ver.new.content";

	@Property(boolValue = true, label = "Overwrite checked-out files on upload")
	static final String OVERWRITE_CHECKOUT_ONUPLOAD = "overwrite.checkout.onupload";

	/**
	 * Stored configurations are found by this exact key string, so changing it loses configured
	 * values.
	 */
	@Property(boolValue = false, label = "Create versions automatically for baselines")
	static final String AUTOCREATE_VERSION = "fm2dita.auocreateversion";

	@Property(value = "/libs/fmdita/config/templates/default", label = "Default output template")
	static final String OUTPUT_DEFAULTTEMPLATE = "output.defaulttemplate";

	@Property(boolValue = false, label = "Serialize DITA files for search")
	static final String DITA_SERIALIZATION = "dita.serialization";

	/**
	 * This is empty until activation, so every getConfig returns null before then.
	 */
	private Map<String, Object> values = Collections.emptyMap();

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		// The map is copied and made unmodifiable. A modification replaces the whole map, and
		// callers of getValues cannot change it.
		values = Collections.unmodifiableMap(new HashMap<>(properties));
	}

	@Override
	public Object getConfig(String key) {
		// An unknown key gives null. Defaults reach this map only through the component properties
		// declared above.
		return values.get(key);
	}

	@Override
	public Map<String, Object> getValues() {
		return values;
	}
}
