/*
 * Models a condition preset as a name, a title, a default action and a list of prop rules, each
 * rule being a map of attribute names to values. getFromNode builds a preset from a repository
 * node by reading the title property and parsing the node's dval.ditaval asset. In that file the
 * first prop element sets defaultAction and each later prop becomes one map in ditaVal. saveToNode
 * reverses this: it writes the title and regenerates the ditaval with the default prop first, so a
 * saved preset reads back in the same shape.
 */
package com.adobe.fmdita.conditionpreset;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XMLSecureParser;
import com.adobe.fmdita.output.Preset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConditionPreset {

    public String cpName = "";
    public String cpTitle = "";
    /**
     * Kept when the ditaval has no readable first prop, because getDitaVal overwrites this only
     * after it finds one.
     */
    public String defaultAction = "exclude";
    /**
     * Each map holds every attribute of one non-default prop element, for example att, val and
     * action.
     */
    public List<HashMap<String,String>> ditaVal = new ArrayList<HashMap<String,String>>();

    protected static final Logger LOG = LoggerFactory.getLogger(Preset.class);

    @Reference
    private ResourceResolverFactory resolverFactory;

    public static ConditionPreset getFromNode(Node cpNode, Session session) throws Exception {
    	
        ConditionPreset cp = new ConditionPreset();

        // cpName is the node's own name, and saveToNode later requires the two to match before it
        // writes anything.
        cp.cpName = cpNode.getName();
        cp.cpTitle = NodeUtils.getStringProperty(cpNode, "fmdita-cpTitle", "");

        getDitaVal(cpNode, cp);

        return cp;
    }

    /**
     * Writes CP to a repo node
     */
    public boolean saveToNode(Node cpNode, Session session, ResourceResolver resolver) throws RepositoryException, LoginException {
        // Refuses a node whose name differs from cpName and returns false with nothing changed, so
        // a preset is saved only back to a node with its own name.
        if (!cpNode.getName().equals(cpName))
            return false;

        // The title is set first, so it stays set in the session even when saveDitaVal then fails
        // and false is returned.
        cpNode.setProperty("fmdita-cpTitle", cpTitle);
        // Errors while writing the ditaval are logged inside saveDitaVal, and false is returned
        // when that write fails.
        return saveDitaVal(cpNode, resolver);
    }

    private static void getDitaVal(Node cpNode, ConditionPreset cp) {

        List<HashMap<String, String>> ditaValPropList = new ArrayList<HashMap<String, String>>();

        try {
            // Reads the bytes of the original rendition of the dval.ditaval child, which is the
            // dval.ditaval name followed by XmlGlobals.JCR_CONTENT_PATH. A missing child or
            // property throws and lands in the catch below.
            InputStream is = cpNode
                    .getNode("dval.ditaval/jcr:content/renditions/original/jcr:content")
                    .getProperty("jcr:data").getStream();

            DocumentBuilderFactory dbf = XMLSecureParser.getSecureParser();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(is);

            NodeList propList = doc.getElementsByTagName("prop");
            //first prop holds the default action
            cp.defaultAction = propList.item(0).getAttributes().getNamedItem("action").getNodeValue();

            // Starts at 1 because index 0 was taken as the default. Attributes are copied as they
            // are, so a prop with att="platform" val="mac" action="include" becomes a three-entry
            // map.
            for (int i = 1; i < propList.getLength(); i++) {
                HashMap<String, String> attrMap = new HashMap<String, String>();

                org.w3c.dom.Node propNode = propList.item(i);
                NamedNodeMap attributesList = propNode.getAttributes();
                for (int j = 0; j < attributesList.getLength(); j++) {

                    attrMap.put(attributesList.item(j).getNodeName(), attributesList.item(j).getNodeValue());
                }
                ditaValPropList.add(attrMap);
            }

        } catch (Exception e) {
            // Any failure ends here, including a file with no prop element, where item(0) is null.
            // In that case defaultAction keeps its earlier value, and ditaVal gets the props
            // gathered before the failure, possibly none.
            LOG.error("Unable to get ditaval for preset: " + cpNode, e);
        }

        cp.ditaVal = ditaValPropList;
    }

    private boolean saveDitaVal(Node cpNode, ResourceResolver resolver) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element rootElement = doc.createElement("val");
            doc.appendChild(rootElement);

            // Written first, with only an action attribute, because getDitaVal treats the first
            // prop as the default. For example, defaultAction exclude and one rule map produce a
            // val root holding a prop with action exclude, followed by a prop carrying that map's
            // attributes.
            Element defaultPropElement = doc.createElement("prop");
            defaultPropElement.setAttribute("action", defaultAction);
            rootElement.appendChild(defaultPropElement);

            for (HashMap<String, String> prop : this.ditaVal) {
                Element propElement = doc.createElement("prop");

                for (String attr : prop.keySet()) {
                    propElement.setAttribute(attr, prop.get(attr));
                }
                rootElement.appendChild(propElement);
            }

            // Serializes the DOM to indented UTF-8 bytes in memory, which are then handed to
            // AssetManagerFacade as a new stream.
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Source xmlSource = new DOMSource(doc);
            Result outputTarget = new StreamResult(outputStream);

            tf.transform(xmlSource, outputTarget);

            InputStream is = new ByteArrayInputStream(outputStream.toByteArray());

            AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
            // The last argument is passed as true; the asset goes at a fixed child name
            // dval.ditaval, the same name getDitaVal reads from.
            // createAsset logs a repository or asset error and returns null.
            return assetMgr.createAsset(cpNode.getPath() + "/dval.ditaval", is, "application/xml", true) != null;

        } catch (Exception e) {
            LOG.error("Unable to save ditaval for preset: " + cpNode, e);
            return false;
        }
    }
}
