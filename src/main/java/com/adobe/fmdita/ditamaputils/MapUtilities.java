/*
 * Reads and creates DITA map data in the JCR repository. The read methods build child paths under
 * a map's jcr:content/metadata node and collect the baselines, condition presets, preset titles or
 * ditaval path stored there. createMapWithoutDependencies adds a new dam:Asset under a parent
 * folder and copies a template's jcr:content into it while holding the import mutex. It then
 * rewrites the title element of the map's XML and saves the session again.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.tika.io.IOUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MapUtilities {
    protected final static Logger LOG = LoggerFactory.getLogger(MapUtilities.class);

    /**
     * Returns one name/title/type map per stored baseline. A missing baselines node gives an empty
     * list and a warning rather than an exception.
     */
    static public List <HashMap<String, String>>getBaselineList(
        Session session,
        String sourcePath)
        throws RepositoryException {
        // FilenameUtils.concat follows the platform's separator, so the result is converted to
        // forward slashes to form a valid JCR path.
        String baselinesNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/baselines/"));
        List <HashMap<String, String>> baselines = new ArrayList<>();
        if (session.nodeExists(baselinesNodePath)) {
            Node BaselinesNode = session.getNode(baselinesNodePath);
            NodeIterator  iterator = BaselinesNode.getNodes();
            while(iterator.hasNext()) {
                Node baselineNode = iterator.nextNode();

                HashMap<String, String> baseline = new HashMap<String, String>();
                try {
                    Binary baselineObj = null;
                    if (baselineNode.hasProperty("baselineObj")) {
                        baselineObj = baselineNode.getProperty("baselineObj").getBinary();
                    }
                    // Children without a baselineObj binary, or with an empty one, are skipped and
                    // never listed.
                    if ((baselineObj != null) && (baselineObj.getSize() > 0)) {
                        String name = baselineNode.getName();
                        String title = NodeUtils.getStringProperty(baselineNode,"fmdita-baselineTitle", "");
                        // A baseline without a stored type is reported as the static baseline
                        // type.
                        String type = NodeUtils.getStringProperty(baselineNode,"dxml-baseline-type", BaselineType.DXML_BASELINE_STATIC.getValue());

                        baseline.put("name", name);
                        baseline.put("title", title);
                        baseline.put("type", type);
                        baselines.add(baseline);
                    }
                } catch (RepositoryException ex) {
                    LOG.warn("Error: Failed trying to read baseline '{}'", baselineNode.getName(), ex);
                }
            }
        } else {
            LOG.warn("Node {} does not exist", baselinesNodePath);
        }
        return baselines;
    }

    /**
     * Lists every child of the conditionpresets node as a name and title pair, with the title
     * defaulting to an empty string; a missing node gives an empty list.
     */
    static public List <HashMap<String, String>> getConditionalPresetList(
        Session session,
        String sourcePath
    )
        throws RepositoryException {
        String cpsNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/conditionpresets/"));
        List <HashMap<String, String>> conditionalPresets = new ArrayList<>();
        if (session.nodeExists(cpsNodePath)) {
            Node cpsNode = session.getNode(cpsNodePath);
            NodeIterator  iterator = cpsNode.getNodes();
            while(iterator.hasNext()) {
                Node cpNode = iterator.nextNode();
                HashMap<String, String> cp = new HashMap<String, String>();
                try {
                    String cpName = cpNode.getName();
                    String cpTitle = NodeUtils.getStringProperty(cpNode,"fmdita-cpTitle", "");
                    cp.put("name", cpName);
                    cp.put("title", cpTitle);
                    conditionalPresets.add(cp);
                } catch (RepositoryException ex) {
                    LOG.debug("Failed trying to read condition preset '" + cpNode.getName() + "'", ex);
                }
            }
        } else {
            LOG.warn("Error: Node {} does not exist.", cpsNodePath);
        }
        return conditionalPresets;
    }

    /**
     * Walks from the map node down to the named preset's dval.ditaval child; any missing step
     * makes getNode throw instead of returning null.
     */
    static public String getDitavalFromConditionalPreset(
        Session session,
        String sourcePath,
        String cpName)
        throws RepositoryException {
        Node sourecNode = session.getNode(sourcePath);
        Node presetsNode = sourecNode.getNode("jcr:content/metadata/conditionpresets/");
        Node cpNode = presetsNode.getNode(cpName);
        Node ditaValNode = cpNode.getNode("dval.ditaval");
        String ditaValPath = ditaValNode.getPath();
        ditaValPath = FilenameUtils.separatorsToUnix(ditaValPath);
        return ditaValPath;
    }

    /**
     * Resolves the map path from its UUID, then scans the namedoutputs children in order for the
     * first one whose name equals presetName and reads its fmdita-outputTitle.
     */
    static public String getPresetTitle(
        Session session,
        String mapID,
        String presetName)
        throws RepositoryException {
        String mapPath = UuidUtils.getPathFromUUID(mapID, session);
        String presetNodePath = mapPath + "/jcr:content/metadata/namedoutputs/"; 
        Node presetsNode = session.getNode(presetNodePath);
        NodeIterator iter =  presetsNode.getNodes();
        Node presetNode = null;
        while (iter.hasNext()) {
            Node child = iter.nextNode();
            String nodeName = child.getName();
            if (StringUtils.equals(nodeName,presetName)) {
                presetNode = child;
                break;
            }
        }
        return NodeUtils.getStringProperty(presetNode,"fmdita-outputTitle", "");
    }

    /**
     * Returns the repository path of the new map. A name is only generated when bCreateUniqueName
     * is set and name is empty: in UUID mode it is taken from a UuidReference for the parent,
     * otherwise from the title, and in both cases the extension is made .ditamap.
     */
    static public String createMapWithoutDependencies(
        String name,
        String title,
        String parentPath,
        String templatePath,
        Session session,
        ResourceResolver resourceResolver,
        Boolean bCreateUniqueName) throws Exception {
        
        if (bCreateUniqueName && StringUtils.isEmpty(name)){
            name = Environment.isUUID() ? UuidReference.getInstance(parentPath).getResourcePath() : title;
            name = PathUtils.changeExtension(name, ".ditamap");
        }
        String newTopicPath = parentPath + "/" + name;
        // Outside UUID mode the path is made unique first and name is re-read from it, so the node
        // added below matches newTopicPath.
        if(bCreateUniqueName && !Environment.isUUID()){
            newTopicPath = NodeUtils.getUniqueFileName(newTopicPath, session);
            name = FilenameUtils.getName(newTopicPath);
        }
                
        // We should remove the extension from the title if ".ditamap" is part of it
        if(title.endsWith("."+FilenameUtils.getExtension(name))){
            title = FilenameUtils.removeExtension(title);
        }

        // Create the topic
        ResourceFactory rf = ResourceFactory.getInstance(session);
        JcrResource resource = null;

        // Creation is done while holding the import mutex
        synchronized(ImportServlet.mutex){
            // Refreshing with true keeps this session's pending changes while taking in changes
            // saved by other sessions, so the validity check sees the current tree.
            session.refresh(true);
            ImportServlet.isValidForCreation(newTopicPath, session);
            Node parent = session.getNode(parentPath);
            parent.addNode(name, "dam:Asset");
            // The new asset node is saved before the template's jcr:content is copied under it.
            session.save();

            // Copy over the jcr:content node of the template into the new asset
            JcrUtil.copy(session.getNode(templatePath+"/"+"jcr:content"), session.getNode(newTopicPath), "jcr:content");
            // Only maps created at or below the configured map-template location get a
            // templateTitle and the template's thumbnail.
            if (parentPath.equals(TemplatesConfig.getMapLocation()) || parentPath.startsWith(NodeUrlUtil.appendSlash(TemplatesConfig.getMapLocation()))) {
                session.getNode(newTopicPath+"/"+"jcr:content").setProperty("templateTitle", title);
                JcrUtil.copy(session.getNode(templatePath+"/"+"thumbnail"), session.getNode(newTopicPath), "thumbnail");
            }
            NodeUtils.updateJcrPropertiesForNewAsset(session, newTopicPath, false);

            NodeUtils.enableDocIdUpdate(newTopicPath, session, true);

            // The import is fed the binary of the original rendition just copied from the
            // template, as application/xml.
            ImportServlet.create(newTopicPath, session.getNode(newTopicPath+"/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream(),"application/xml", resourceResolver);

            session.save();
        }

        // This is the original rendition's content node; its jcr:uuid is used in the id below and
        // jcr:lastModifiedBy is set on it at the end.
        Node newTopic = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content");
        
        try{
            // With an empty title the template's XML is left unchanged.
            if(title.length() != 0){
                DitaDoc ditadoc = new DitaDoc(session.getNode(newTopicPath));
                // The map's own title child is tried first, excluding a booktitle; if none
                // matches, the bookmap's mainbooktitle is used instead.
                NodeList nodeList = (NodeList) ditadoc.query("/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title') and not(contains(@class, 'bookmap/booktitle'))]", XPathConstants.NODESET);
                if(nodeList.getLength() == 0){
                    nodeList = (NodeList) ditadoc.query("/*[contains(@class, 'bookmap/bookmap')]/*[contains(@class, 'bookmap/booktitle')]/*[contains(@class, 'bookmap/mainbooktitle')]", XPathConstants.NODESET);
                }
                if (nodeList.getLength() == 0) {
                    throw new IllegalStateException("No title element found in the template");
                }

                org.w3c.dom.Node domNode = nodeList.item(0);
                Document document = domNode.getOwnerDocument();
                
                if(!Environment.isUUID()){
                    // Change the top level topic's id to be the template id suffixed by the uuid
                    String id = templatePath.substring(templatePath.lastIndexOf("/")+1) + "_" + newTopic.getProperty("jcr:uuid").getString();
                    document.getDocumentElement().setAttribute("id", id);
                }
          
                Text titleText = document.createTextNode(title);
                // All existing children are removed so the title ends up holding only the new
                // text.
                while (domNode.hasChildNodes()) {
                    domNode.removeChild(domNode.getFirstChild());
                }
                domNode.appendChild(titleText);

                // Serialize the updated document and write it back to the asset
                XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer();
                StringWriter stringOut = new StringWriter();
                serializer.setOutputCharStream(stringOut);
                OutputFormat format = new OutputFormat();
                format.setLineWidth(65);
                format.setIndenting(true);
                format.setIndent(2);

                serializer.setOutputFormat(format);
                serializer.serialize(document);
                String result_str = stringOut.toString();
                // The serialized XML is written back through the JcrResource that ReferenceFactory
                // resolves for the new path, encoded as UTF-8.
                resource = ReferenceFactory.getInstance().getReference(null, newTopicPath).accept(rf);                
                resource.writeStreamToResource(IOUtils.toInputStream(result_str, StandardCharsets.UTF_8.toString()));
                
                session.save();          
            }
        } catch (IllegalStateException e) {
            // Only the unsaved title edit is discarded here; the asset saved inside the mutex
            // block stays and its path is still returned.
            session.refresh(false);
            LOG.warn("Unable to set title for " + newTopicPath + " from map template due to {}", e.getMessage());
        }
        
        // Set on every path through the method, whether or not the title was rewritten.
        newTopic.setProperty("jcr:lastModifiedBy", session.getUserID());
        session.save();

        return newTopicPath;
    }
}
