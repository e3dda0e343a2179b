/*
 * Rebuilds the dependency and metadata properties of a topic's jcr:content node from its forward
 * links and its parsed DOM. execute sorts pojo.forwardRefs into images, objects, xrefs/links and
 * conrefs. Each group goes through updateLocalDependents, which rewrites one group property and
 * adds to the shared fmDependents list. The ids and the title are then read from pojo.doc with
 * XPath. fmDependents is emptied first, so the four group calls must run after that reset to
 * collect only the current links.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

public class CORTopicMetadata extends CORDefaultPostProcess {
    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        List<DitaLink> links = pojo.forwardRefs;
        Node jcrContentNode = pojo.session.getNode(pojo.path).getNode("jcr:content");

        // reset dependencies before collecting the latest ones
        jcrContentNode.setProperty("fmDependents", (Value) null);
        // Clearing and then writing an empty array leaves fmDependents as an empty multi-valued
        // property, which each group call reads back and extends.
        jcrContentNode.setProperty("fmDependents", new ArrayList<String>().toArray(new String[0]));
        // The filters are independent, so one link can fall into several groups. For example, an
        // xref that also has a conref is recorded in both fmditaXrefs and fmditaConrefs.
        List<DitaLink> images = filter(links, e -> e._class.contains("topic/image"));
        List<DitaLink> objects = filter(links, e -> e._class.contains("topic/object"));
        List<DitaLink> xrefs = filter(links, e -> e._class.contains("topic/xref") || e._class.contains("topic/link"));
        List<DitaLink> crefs = filter(links, e -> (e.conref != null && !StringUtils.isBlank(e.conref.getString())) || !StringUtils.isBlank(e.conkeyref));

        updateLocalDependents(pojo.path, jcrContentNode, images, pojo.session, "fmditaImages", "keyref", "href");
        updateLocalDependents(pojo.path, jcrContentNode, objects, pojo.session, "fmditaObjects", "keyref", "data");
        updateLocalDependents(pojo.path, jcrContentNode, xrefs, pojo.session, "fmditaXrefs", "keyref", "href");
        updateLocalDependents(pojo.path, jcrContentNode, crefs, pojo.session, "fmditaConrefs", "conkeyref", "conref");

        updateIds(jcrContentNode, pojo);
        updateTitle(jcrContentNode, pojo);
        super.execute(pojo);
    }

    private static List<DitaLink> filter(List<DitaLink> links, Predicate<DitaLink> p) {
        return links.stream().filter(p).collect(Collectors.toList());
    }

    /**
     * Each kept link becomes an entry "keyref,href": keyref "k1" with href "a/b.dita" gives
     * "k1,a/b.dita", and keyref alone gives "k1,". Links with neither a keyref nor an href
     * resource path are dropped. The group property is replaced rather than merged, and
     * fmDependents gains each new href once. For the conref group, hrefs go into the group
     * property only, never into fmDependents.
     */
    protected static void updateLocalDependents(String docPath, Node docNode, List<DitaLink> links, Session session, String localDepsProperty, String keyRefAttr, String hrefAttr) throws Exception {
        List<String> localDepsList = new ArrayList<>();
        ArrayList<String> fullDepsList = new ArrayList<String>();
        String[] existingDeps = XUtils.getStringsProperty(docNode, "fmDependents");
        fullDepsList.addAll(Arrays.asList(existingDeps));
        for (DitaLink link : links) {
            String keyref = (String) getAttr(link, keyRefAttr);
            // For the conref group these names are "conkeyref" and "conref". An unrecognised name
            // makes getAttr return null.
            Reference href = (Reference) getAttr(link, hrefAttr);

            keyref = keyref != null ? keyref : "";
            // Ensure that the link has either a keyref or the href path set
            if (StringUtils.isBlank(keyref) && (href == null || StringUtils.isBlank(href.getResourcePath()))) {
                continue;
            }
            String filepath = "";
            String relPath = "";
            if (href != null && !StringUtils.isBlank(href.getResourcePath())) {
                filepath = href.getString();
                if(!localDepsProperty.equals("fmditaConrefs")) {
                    relPath = href.getString();
                } else {
                    relPath = null;
                }
            }
            localDepsList.add(keyref + "," + filepath);

            if(relPath != null && !fullDepsList.contains(relPath)) {
                fullDepsList.add(relPath);
            }
        }
        // The property is removed before the array is written, so the array write does not clash
        // with an existing single-valued property of the same name.
        docNode.setProperty(localDepsProperty, (Value) null);
        docNode.setProperty(localDepsProperty, localDepsList.toArray(new String[0]));


        docNode.setProperty("fmDependents", (Value) null);
        docNode.setProperty("fmDependents", fullDepsList.toArray(new String[0]));

    }

    private void updateIds(Node jcrContentNode, CORPostProcessPOJO pojo) throws Exception {
        List<String> idlist = new ArrayList<>();
        // //@id selects every id attribute in the document. Ids t1 and p2 give "t1,p2", and a
        // document without ids gives an empty string.
        NodeList nodeList = (NodeList) UuidUtils.query(pojo.xPathQuery, "//@id", XPathConstants.NODESET, pojo.doc);
        for (int i = 0; i < nodeList.getLength(); i++) {
            org.w3c.dom.Node nNode = nodeList.item(i);

            if (nNode.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE) {
                idlist.add(nNode.getNodeValue());
            }
        }

        jcrContentNode.setProperty("fmditaIds", StringUtils.join(idlist, ","));
    }

    private void updateTitle(Node jcrContentNode, CORPostProcessPOJO pojo) throws Exception {
        // string() yields an empty string when the root is not a topic or has no title, so
        // fmditaTitle is then set to "".
        String docTitle = (String) UuidUtils.query(pojo.xPathQuery, "string(/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')])", XPathConstants.STRING, pojo.doc);
        jcrContentNode.setProperty("fmditaTitle", docTitle);

        // getNode throws if the metadata child node is missing.
        Node metadataNode = jcrContentNode.getNode("metadata");
        // dc:title is overwritten only when the template flag is absent or false.
        if (!jcrContentNode.hasProperty("fmdita-dita-template") || (jcrContentNode.hasProperty("fmdita-dita-template") && !jcrContentNode.getProperty("fmdita-dita-template").getBoolean()))
            metadataNode.setProperty("dc:title", docTitle);

        // The result is true when any element inside the title carries conref or conkeyref, that
        // is, when part of the title text is pulled in from elsewhere.
        NodeList titleConrefs = (NodeList) UuidUtils.query(pojo.xPathQuery, "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]//*[@conref or @conkeyref]", XPathConstants.NODESET, pojo.doc);
        jcrContentNode.setProperty("fmditaDynamicTitle", titleConrefs.getLength() > 0);
    }

    private static Object getAttr(DitaLink link, String attr) {

        switch (attr) {
            case "href":
                return link.href;
            case "conref":
                return link.conref;
            case "conkeyref":
                return link.conkeyref;
            case "keyref":
                return link.keyref;
            case "data":
                return link.data;

        }
        return null;
    }

}
