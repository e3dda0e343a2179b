package com.adobe.fmdita.patternresolver;

import java.util.Map;

/**
 * A resolver for a given pattern. Implementations are registered with the
 * {@link ResolverRegistry} and return the replacement text for the matched pattern.
 */
public interface PatternResolver {
    /**
     * Returns the text that replaces the whole matched token, including the "${" and "}"
     * delimiters.
     */
    public String resolve(Map<String, String> context, String matchedPattern);
}
