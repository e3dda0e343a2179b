package com.adobe.fmdita.patternresolver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * Manages resolvers for the regex pattern and
 * resolves a given input map output path to the actual output path.
 */
public final class ResolverRegistry {
    /**
     * Keys are complete tokens such as "${map_title}", so lookups match on the whole token text.
     */
    protected Map<String, PatternResolver>    resolverRegistry       = new HashMap<>();
    protected boolean removeUnresolved            = true;
    /**
     * One shared registry; its map is a plain HashMap, so register calls and resolve calls from
     * separate threads are not coordinated.
     */
    protected static final ResolverRegistry   INSTANCE = new ResolverRegistry();

    /**
     * Gets the default instance of the registry
     * @return {@link ResolverRegistry}
     */
    public static ResolverRegistry defaultInstance() {
        return INSTANCE;
    }

    /**
     * Sets whether unresolved patterns are removed from the input map's output path before it is written in the output directory
     *
     * @param removeUnresolved <code>boolean</code>
     */
    public void setRemoveUnresolved(boolean removeUnresolved) {
        this.removeUnresolved = removeUnresolved;
    }

    /**
     * Registers the pattern and its corresponding {@link PatternResolver} with the registry.
     * Resolvers should be implemented for the pattern and should be registered in the registry
     * so that patterns in the input map are resolved while publishing
     *
     * @param pattern String
     * @param resolver {@link PatternResolver}
     */
    public void register(String pattern, PatternResolver resolver) {
        resolverRegistry.put(pattern, resolver);
    }

    /**
     * @param input String the path of the input map while publishing to resolve patterns against
     * @param context {@link Map} initial context for the input
     * @param session {@link Session} used to read metadata properties of the source map, may be null
     * @return String the corresponding resolved path of the input
     */
    public String resolve(String input, Map<String, String> context, Session session) {
        StringBuilder strbuilder = new StringBuilder(input);
        // A token is "${" followed by one or more letters, digits, '_', ':', '/' or '-', then "}".
        // A token containing spaces or dots is left unmatched.
        String regexPattern = Pattern.quote("${") + "[a-zA-Z0-9_:/-]+" + Pattern.quote("}");
        Pattern r = Pattern.compile(regexPattern);
        // Replacement text, and patterns left in place, are skipped on the next search, so a
        // value holding its own token is not expanded again
        int searchStart = 0;
        // After each replacement the matcher is rebuilt over the updated text, because
        // replacements shift the positions of later tokens.
        for (Matcher m = r.matcher(input); m.find(searchStart); m = r.matcher(input)) {
            int patternStart = m.start();
            int patternEnd = m.end();
            String pattern = input.substring(patternStart, patternEnd);
            PatternResolver resolver = null;
            // The metadata lookup runs for every token, even one with a registered resolver, so a
            // missing sourcepath only affects metadata-backed tokens.
            String sourcePath = context.get(ContextKeys.SOURCEPATH);
            Node metadataNode = null;
            boolean isPropertyName = false;
            try {
                // With a null session, tokens are resolved only through registered resolvers or
                // the unresolved rule.
                metadataNode = (session != null) ? session.getNode(sourcePath + "/jcr:content/metadata") : null;
                // The property name is the token without its delimiters. For example,
                // "${dc:title}" gives "dc:title".
                isPropertyName = (metadataNode != null) && metadataNode.hasProperty(pattern.substring(2, pattern.length() - 1));
            } catch (Exception e) {
                // Ignore the error as it can happen if we could not find the metadata node or it does not have the property
            }
            // A registered resolver takes priority over a metadata property that has the same
            // name.
            if ((resolver = resolverRegistry.get(pattern)) != null) {
                String resolved = resolver.resolve(context, pattern);
                strbuilder.replace(patternStart, patternEnd, resolved);
                searchStart = patternStart + resolved.length();
            } else if (isPropertyName) {
                String propertyName = pattern.substring(2, pattern.length() - 1);
                String propertyValue = "";
                try {
                    propertyValue = metadataNode.getProperty(propertyName).getValue().toString();
                } catch (Exception e) {
                    // Ignore the error and fallback to empty string
                }
                // We need to replace '/', '\' & Newlines so that we don't create incorrect paths and the output is safe to use
                propertyValue = propertyValue.replaceAll("[/\n\\\\]+", "_");
                strbuilder.replace(patternStart, patternEnd, propertyValue);
                searchStart = patternStart + propertyValue.length();
            }
            else if (removeUnresolved){
                strbuilder.replace(patternStart, patternEnd, "");
            }
            else {
                // When removeUnresolved is false, the token stays in place and the search
                // continues after it, so the loop still terminates.
                searchStart = patternEnd;
            }
            // Stops once the match reached the end of the text that was searched. Any replacement
            // beyond that point has already been made in strbuilder.
            if (patternEnd >= input.length()) {
                break;
            }
            input = strbuilder.toString();
        }
        return strbuilder.toString();
    }

}
