package com.adobe.fmdita.dita.serialization;

import java.util.List;
import java.util.Map;

/**
 * The serialization rules by lower-case file extension, as parsed by SerializationConfigParser.
 */
public class SerializationConfig {
    private final Map<String, List<SerializationRule>> rulesByExtension;

    public SerializationConfig(Map<String, List<SerializationRule>> rulesByExtension) {
        this.rulesByExtension = rulesByExtension;
    }

    /**
     * @return the rules for files with this extension, or null when none are configured.
     */
    public List<SerializationRule> getRules(String extension) {
        // Keys are lower-cased by the parser, so the extension must be passed in lower case.
        return rulesByExtension.get(extension);
    }
}
