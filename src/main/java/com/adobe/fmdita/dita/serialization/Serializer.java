/*
 * Extracts searchable metadata from repository XML documents into a "ditameta" child node of their
 * jcr:content. activate loads the serialization rules and creates the analyzer and profile cache
 * that serialize later depends on. serialize checks a global on/off setting, picks a rule list by
 * file extension, replaces any previous ditameta node, and builds a DitaDoc under a shared lock.
 * applyRules then runs each rule's XPath, normalizes the matched text and attribute values through
 * analyze, and groups them into per-key sets plus one document-wide map, writing both as
 * multi-valued string properties.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.DITASearchSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DITA Serialization Service implementation.
 */


@Component(metatype = false, immediate = true)
@Service
public class Serializer implements DITASearchSerializer
{
    /**
     * Key looked up in cfgMgr by serialize; the result is cast to Boolean and unboxed, so a
     * missing (null) value throws NullPointerException rather than disabling serialization.
     */
    private static final String DITA_SERIALIZATION_CONFIG = "dita.serialization";

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private ConfigManagerUtil cfgMgr;

    /**
     * Accumulator for one output key: attribute name to its set of distinct analyzed values, plus
     * a set of distinct analyzed text chunks, so repeated values are stored once.
     */
    private static class ElementInfo 
    {
        public Map<String, Set<String>> attributes = new HashMap<>();
        public Set<String> textStrings = new HashSet<>();

        public ElementInfo() {
        }

        public Map<String, Set<String>> getAttributes() {
            return this.attributes;
        }

        public Set<String> getTextStrings() {
            return this.textStrings;
        }
    }

    /**
     * Static, so one lock is shared by every instance; it serializes DitaDoc construction, which
     * is handed the shared profileCache.
     */
    private final static Object MUTEX = new Object();
    protected ProfileCache profileCache;
    protected SerializationConfig config;

    protected static final Logger LOG = LoggerFactory.getLogger(Serializer.class);

    /**
     * Child node name under jcr:content that holds all serialized output.
     */
    public static final String DITAMETA = "ditameta";
    public static final String TEXT = "text";
    /**
     * AttributeSet id meaning "copy every attribute of the matched element except class".
     */
    public static final String ALL_ATTRS = "all-attrs";
    /**
     * Field name passed only to the analyzer's tokenStream call in analyze.
     */
    private static final String FIELD_NAME = "default";

    protected Analyzer textAnalyzer;

    @Activate
    protected void activate() throws Exception {
        try {
            // The resolver is closed when this block ends, so everything read through it must be
            // fully parsed before then; if login or reading the config fails, activation fails
            // and no serializer is registered.
            try(ClosableResolver loggedInResolver= new ClosableResolver(resolverFactory,"fmdita-serviceuser")) {
	            ResourceResolver resolver = loggedInResolver.getResolver();
	            SerializationConfigParser configParser = new SerializationConfigParser();
	            // If the resource does not exist, getResource returns null and adaptTo throws
	            // NullPointerException, which is not logged here.
	            Node configNode = resolver.getResource("fmdita/config/serializationconfig.xml").adaptTo(Node.class);
	            config = configParser.parse(configNode);
	            // Default analyzer; setTextAnalyzer may replace it later, and analyze always uses
	            // whichever is current.
	            textAnalyzer = new CustomLuceneAnalyzer();
	            profileCache = new ProfileCache();
            }
        }
        catch (LoginException lex)
        {
        	 LOG.error("Login Exception Occured", lex);
        	 throw lex;
        }
        catch (IOException ioe)
        {
           LOG.error("IO Exception Occured", ioe);
           throw ioe;
        }
        catch (RepositoryException rex)
        {
            LOG.error("Repository Exception Occured", rex);
            throw rex;
        }
    }

    @Override
    public void serialize(Node xmlNode) throws RepositoryException, XPathExpressionException, ParserConfigurationException, SAXException, IOException, DitaException {

        if((Boolean)cfgMgr.getConfig(DITA_SERIALIZATION_CONFIG)){

            // Lowercased so a path ending in ".DITA" and one ending in ".dita" look up the same
            // rule list.
            String extn = FilenameUtils.getExtension(xmlNode.getPath()).toLowerCase();

            // No rules for this extension: the document is left untouched, including any ditameta
            // node from an earlier run.
            if (config.getRules(extn) == null)
                return;

            LOG.info("Begin serializing " + xmlNode.getPath());

            Node jcrContentNode = xmlNode.getNode(JcrConstants.JCR_CONTENT);
            // The old node is removed first so values from a previous serialization cannot
            // survive; getOrAddNode then always creates a fresh empty node.
            if (jcrContentNode.hasNode(DITAMETA)) {
                jcrContentNode.getNode(DITAMETA).remove();
            }
            Node metaNode = JcrUtils.getOrAddNode(jcrContentNode, DITAMETA, NodeType.NT_UNSTRUCTURED);
            DitaDoc ditaDoc;
            synchronized(MUTEX) {
                ditaDoc = new DitaDoc(xmlNode, this.profileCache);
            }

            applyRules(ditaDoc, metaNode, config.getRules(extn));

            LOG.info("Finished serializing " + xmlNode.getPath());
        }
    }

    @Override
    public void setTextAnalyzer(Analyzer analyzer) {
        this.textAnalyzer = analyzer;
    }

    @Override
    public Analyzer getTextAnalyzer() {
        return this.textAnalyzer;
    }

    /**
     * Two accumulators are filled across all rules before anything is written: elInfoMap, keyed
     * per element (rule field name or element local name), and globalAttributeMap, keyed per
     * attribute name, both written as properties under metaNode. A bad XPath skips only that rule,
     * and a failed node or property write is logged without stopping the others.
     */
    protected void applyRules(DitaDoc doc, Node metaNode, List<SerializationRule> rules) throws RepositoryException, IOException {
        Map<String, ElementInfo> elInfoMap = new HashMap<>();
        Map<String, Set<String>> globalAttributeMap = new HashMap<>();
        // Read once here because getPath throws a checked RepositoryException, which the
        // property-writing lambda's catch block would otherwise have to handle again.
        final String metaNodePath = metaNode.getPath();
        
        for (SerializationRule rule : rules) {

            String queryStr = rule.getxPath();
            String fieldName = rule.getFieldName();
            NodeList nodeList;

            try {
                // The cast relies on NODESET results being returned as a NodeList.
                nodeList = (NodeList)doc.query(queryStr, XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                LOG.error("Could not run query '{}' on {}. {}",
                        new Object[] {queryStr, metaNode.getPath(), ex.getMessage()});
                LOG.debug(ex.getMessage(), ex);
                continue;
            }

            // A rule that matches nothing contributes no keys, so it creates no child node.
            if (nodeList == null || nodeList.getLength() <= 0)
                continue;

            for (int i = 0; i < nodeList.getLength(); i++) {

                if (nodeList.item(i) instanceof Element) {
                    /**
                     * item is an element.
                     * element can have zero or more attributes.
                     */
                    Element element = (Element)nodeList.item(i);
                    String name = element.getLocalName();
                    // Elements from different rules that yield the same key share one ElementInfo,
                    // so their values merge into one child node.
                    String elKey = MiscUtils.strCoalesce(fieldName, name);
                    ElementInfo elInfo = elInfoMap.get(elKey);
                    String content;

                    if (elInfo == null) {
                        elInfo = new ElementInfo();
                        elInfoMap.put(elKey, elInfo);
                    }

                    // Blank text is skipped before analysis; the result is rechecked below because
                    // analysis can also return an empty string when no tokens are produced.
                    if (rule.getTextFlag() && !StringUtils.isBlank((content = element.getTextContent()))) {

                        content = this.analyze(content);

                    /*
                     * adding each unique string to a set of text chunks.
                     */
                        if (!StringUtils.isBlank(content)) {
                            elInfo.getTextStrings().add(content);
                        }
                    }

                    if (rule.getAttributeSet() != null) {
                        AttributeSet attrSet = rule.getAttributeSet();

                        if (attrSet.getId().equals(ALL_ATTRS)) {
                            NamedNodeMap attrs = element.getAttributes();
                            for (int idx = 0; idx < attrs.getLength(); idx++) {
                                Attr attribute = (Attr) attrs.item(idx);
                                // Example: <p props="a" class="x"> under all-attrs records only
                                // props=a, both on the element key and globally.
                                if (!attribute.getName().equals("class")){
                                    content = this.analyze(attribute.getValue());
                                    /*
                                     * 1. adds attribute under name of node
                                     * 2. adds attribute under property name on root.
                                     * ex. toplevelbar/b/@props = xxx
                                     *     /@props = xxx
                                     */
                                    if (!StringUtils.isBlank(content)) {
                                        putAttribute(elInfo.getAttributes(), attribute.getName(), content);
                                        putAttribute(globalAttributeMap, attribute.getName(), content);
                                    }
                                }
                            }
                        } else {
                            /**
                             * 1. add attributes under element node.
                             * 2. add attributes under property name on root.
                             *    ex. toplevelbar/b/@props = xxx
                             *        /@props = xxx
                             */
                            for (String attr: attrSet.getAttrNames()) {
                                // Named attributes absent on the element are skipped; no class
                                // filter applies here, so naming class in the set does record it.
                                if (element.hasAttribute(attr)) {
                                    content = this.analyze(element.getAttribute(attr));
                                    if (!StringUtils.isBlank(content)) {
                                        putAttribute(elInfo.getAttributes(), attr, content);
                                        putAttribute(globalAttributeMap, attr, content);
                                    }
                                }
                            }
                        }
                    }
                } else if (nodeList.item(i) instanceof Attr) {
                    /**
                     * 1. add attribute under property name on root.
                     *    ex. class/@class = xxx
                     * 2. add attribute under property named on root by fieldname
                     */
                    Attr attribute = (Attr)nodeList.item(i);

                    // A matched attribute node has no element key, so its value goes only to the
                    // document-wide map, under the field name or the attribute's own name.
                    String content = this.analyze(attribute.getValue());
                    if (!StringUtils.isBlank(content)) {
                        putAttribute(globalAttributeMap,
                               MiscUtils.strCoalesce(fieldName, attribute.getName()),
                               content);
                    }
                }
            }

        }

        //Add text and attributes as nodes with property values as Strings.
        elInfoMap.keySet().forEach((String k) -> {
            try {
                Node elementNode = null;

                // A child node is created only when there is text or at least one attribute; an
                // ElementInfo with neither leaves no node, and the second getOrAddNode returns the
                // node created by the first.
                if (elInfoMap.get(k).getTextStrings().size() > 0) {
                    elementNode = JcrUtils.getOrAddNode(metaNode, k, NodeType.NT_UNSTRUCTURED);
                    // Stored as a multi-valued property; element order follows the HashSet and is
                    // not defined.
                    elementNode.setProperty(TEXT, elInfoMap.get(k).getTextStrings().toArray(new String[0]));
                }
                if (elInfoMap.get(k).getAttributes().size() > 0) {
                    elementNode = JcrUtils.getOrAddNode(metaNode, k, NodeType.NT_UNSTRUCTURED);
                    for (String key : elInfoMap.get(k).getAttributes().keySet()) {
                        elementNode.setProperty(key, elInfoMap.get(k).getAttributes().get(key).toArray(new String[0]));
                    }
                }

            } catch (RepositoryException ex) {
                LOG.error("Could not create node '{}'. {}", new Object[] {k, ex.getMessage()});
                LOG.debug(ex.getMessage(), ex);
            }
        });

        //Adding every attribute under its original name as well as
        //'on the fly' property named on root.
        globalAttributeMap.keySet().forEach((String key)-> {
            try {
                // Document-wide values are set directly on metaNode, so each attribute name
                // becomes one multi-valued property holding values from every matching element.
                metaNode.setProperty(key, globalAttributeMap.get(key).toArray(new String[0]));
            } catch (RepositoryException ex) {
                LOG.error("Could not set property '{}' on {}. {}", new Object[] {key, metaNodePath, ex.getMessage()});
                LOG.debug(ex.getMessage(), ex);
            }
        });
    }

    /**
     * Tokens are joined with single spaces and trimmed, e.g. tokens "a" and "b" give "a b"; input
     * yielding no tokens gives "". reset must come before incrementToken under the Lucene
     * TokenStream contract, and try-with-resources closes the stream so the analyzer can hand out
     * a new one on the next call.
     */
    protected String analyze(String text) throws IOException {
        //Analyze content with text analyzer
        try (TokenStream stream = textAnalyzer.tokenStream(FIELD_NAME, text)) {
            CharTermAttribute attr = stream.addAttribute(CharTermAttribute.class);
            StringBuilder result;

            stream.reset();
            result = new StringBuilder();

            while (stream.incrementToken()) {
                result.append(attr.toString());
                result.append(' ');
            }

            return result.toString().trim();
        }
    }

    private void putAttribute(Map<String, Set<String>> attributeMap, String name, String value) {
        // Creates the value set on first use of a name; adding a value already present leaves the
        // set unchanged.
        if (attributeMap.get(name) == null)
            attributeMap.put(name, new HashSet<>());
        attributeMap.get(name).add(value);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears only when the departing reference is the one held, so an unbind arriving after a
        // newer bind does not wipe the replacement.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        // Same identity check as unbindResolverFactory, for the config manager reference.
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }
}
