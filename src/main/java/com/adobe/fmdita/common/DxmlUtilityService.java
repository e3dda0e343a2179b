package com.adobe.fmdita.common;

import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service acting as a bridge to give access to the various utility methods
 */

@Component
@Service(DxmlUtilityService.class)
@Properties({
        @Property(name = "service.description", value = "AEM Utilities"),
        @Property(name = "service.vendor", value = "Adobe") })
public class DxmlUtilityService {

    private static final Logger log = LoggerFactory.getLogger(DxmlUtilityService.class);

    @Reference
    ConfigManagerUtil configManager;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    /**
     * For the given node name, every character not matching the configured
     * valid-characters regex is replaced by "-".
     *
     * @param nodeName - Node name to check and substitute invalid character if any
     * @return String - String containing valid set of characters for node name
     *
     */
    public String sanitiseNodeNameAsPerTheConfig(String nodeName) {
        final String DEFAULT_REPLACEMENT_CHARACTER = "-";
        StringBuilder result = new StringBuilder();
        // Whitespace runs collapse to one space before validation, so "a \t b" is checked as "a b"
        // and each gap yields a single character in the output.
        String cleanedNodeName = nodeName.trim().replaceAll("\\s+", " ");
        // toString() is called on the config value before the null check below, so an absent value
        // fails here and never reaches that branch.
        final String regex = configManager.getConfig("valid.characters").toString();

        if ((regex != null) && (!regex.isEmpty())) {
            try {
                Pattern pattern = Pattern.compile(regex);
                // Each character is matched on its own, so the regex must describe one valid
                // character; a multi-character pattern rejects every input. For example, with
                // "[a-z]" the name "Ab c" becomes "-b-c".
                for (int i = 0; i < cleanedNodeName.length(); i++) {
                    String el = cleanedNodeName.substring(i, i + 1);
                    // The output always has the same length as the cleaned name, since every
                    // rejected character becomes exactly one "-".
                    result.append(pattern.matcher(el).matches() ? el : DEFAULT_REPLACEMENT_CHARACTER);
                }
            } catch (PatternSyntaxException e) {
                String error = "Invalid configuration set for {} regex";
                log.warn("Error: " + error, "valid.characters", e);
                // A malformed regex is logged and rethrown as IllegalStateException, so callers
                // see a configuration failure instead of a syntax error.
                throw new IllegalStateException("Invalid regex set for the config: " + "valid.characters", e);
            }
        } else {
            log.warn("Error: Configuration not set for {} regex", "valid.characters");
            // An empty regex is treated like a missing one and also throws instead of returning
            // the name unchanged.
            throw new IllegalStateException("Configuration missing for: " + "valid.characters");
        }

        return result.toString();
    }

    /**
     * Method to get the JCR path from the UUID of an asset
     * @param uuid - unique identifier of the asset/folder
     * @return String - JCR path of the asset from UUID
     * @throws LoginException
     */
    public String getPathFromUUID(String uuid) throws LoginException {

        // The resolver for "fmdita-serviceuser" is closed by try-with-resources once the lookup
        // returns, so its Session must not be kept past this call.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            return UuidUtils.getPathFromUUID(uuid,session);
        }
    }

    public String getUUIDWithExtension(String asset, Session session) {
        return com.adobe.fmdita.uuid.UuidUtils.getUUIDWithExtension(asset, session);
    }

    /**
     * @param name                Name of the Ditamap asset
     * @param title               Title of map
     * @param parentPath          parent folder - where to stored the node
     * @param templatePath        Template on basis of which new ditamap has to be created
     * @param session             Used to create nodes
     * @param resourceResolver    Resourceresolver
     * @param bCreateUniqueName   bCreateUniqueName
     * @return              path of node
     * @throws Exception            Something went wrong
     */
    public String createMapWithoutDependencies(String name, String title, String parentPath, String templatePath, Session session, ResourceResolver resourceResolver, Boolean bCreateUniqueName) throws Exception {
        return MapUtilities.createMapWithoutDependencies(name, title, parentPath, templatePath, session, resourceResolver, bCreateUniqueName);
    }

    /**
     * Generates a list of dependent nodes
     * @param nodeFilter The filter deciding which nodes are traversed
     * @param nodeVisitor The peculiarity of visiting a node, Dependency Extractor
     * @param mapTemplateNode DITAMAP file node
     */
    public void getdependencies(NodeFilter nodeFilter, NodeVisitor nodeVisitor, Node mapTemplateNode) {
        // Dependency errors are logged and swallowed; the visitor may then hold a partial result
        // and the caller gets no signal.
        final DependencyParser parser = new DependencyParser(mapTemplateNode);
        try {
            parser.bfsTraversal(mapTemplateNode.getSession(), nodeVisitor, nodeFilter);
        } catch (Exception e) {
            log.warn("Error : While generating dependencies for {}",mapTemplateNode,e);
        }
    }


    // The bind and unbind methods are the hooks for the @Reference fields.
    protected void bindConfigManager(final ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(final ConfigManagerUtil configManager) {
        // Unbind clears the field only if it still holds the instance being removed, so a
        // replacement bound first is not lost.
        if (this.configManager == configManager) {
            this.configManager = null;
        }
    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
}
