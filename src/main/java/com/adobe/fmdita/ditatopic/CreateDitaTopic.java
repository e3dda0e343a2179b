/*
 * Creates a DITA topic asset at a target path by cloning a template asset's jcr:content and then
 * reprocessing the copy. The two shorter create overloads delegate to the full one, passing
 * isTemplate true, postprocess true and a fresh AssetManagerFacade. The full create first rejects
 * or renames an occupied path depending on bCreateUnique. Under ImportServlet.mutex it then builds
 * the asset, copies the template content, resets properties and docstates, and imports the
 * original rendition. It finally rewrites the title and adds a template-derived id. Title and id
 * failures are only logged, so the topic is still created.
 */
package com.adobe.fmdita.ditatopic;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.templates.ICreateTemplate;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class CreateDitaTopic implements ICreateTemplate {

    /**
     * Set through setCreateUnique; when true and the environment is not in UUID mode, an occupied
     * target path is renamed instead of failing.
     */
    boolean bCreateUnique = false;
    @Override
    public void setCreateUnique(boolean bCreateUnique) {
        this.bCreateUnique = bCreateUnique;
    }
	protected static final Logger log = LoggerFactory.getLogger(CreateDitaTopic.class);

    /**
     * Selects the title child of a root element whose class contains 'topic/topic'; subclasses can
     * override it for other root types.
     */
    protected String getTitleXPath() {
        return "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]";
    }

    @Override
    public boolean create(Session session, String title, String newTopicPath, String path, ResourceResolver resolver)
            throws ItemExistsException, RepositoryException, UUIDExistsException, Exception {
        // Always returns true; failures surface only as thrown exceptions.
        create(session, title, newTopicPath, path, resolver, true);
        return true;
    }
    
    @Override
    public void create(Session session, String title, String newTopicPath, String templatePath, ResourceResolver resolver,
            Boolean isTemplate) throws ItemExistsException, RepositoryException, UUIDExistsException, Exception {
        AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
        create(session, title, newTopicPath, templatePath, resolver, isTemplate, true, assetMgr);
    }

    @Override
    public void create(Session session, String title, String newTopicPath, String templatePath, ResourceResolver resolver,
            Boolean isTemplate, boolean postprocess, AssetManagerFacade assetMgr) throws UUIDExistsException, ItemExistsException, RepositoryException, Exception {
        // An existing path fails unless a unique name is generated below, but template metadata
        // timestamps are still stripped first.
        if(session.itemExists(newTopicPath) && !(bCreateUnique && !Environment.isUUID())) {
            // Removing unused metadata properties from an existing template asset before failing.
            cleanUpMetadataNodeUnusedProperties(newTopicPath, isTemplate, session);
            throw new ItemExistsException();
        }
        // Same condition as the check above, so renaming happens only in the case that was allowed
        // past it.
        if(bCreateUnique && !Environment.isUUID()){
            newTopicPath = NodeUtils.getUniqueFileName(newTopicPath, session);
        }
        // Serializes creation with any other code that synchronizes on the same mutex, so that the
        // validity check and the asset writes are not interleaved within this JVM.
        synchronized (ImportServlet.mutex) {
            log.debug( "Creating dita topic, title : {}, path : {}, templatePath : {}, isTemplate : {}, postprocess : {}", 
                    title, newTopicPath, templatePath, isTemplate, postprocess );
            // Refreshing with true keeps this session's pending changes while making changes saved
            // elsewhere visible before the path is validated.
            session.refresh( true );
            ImportServlet.isValidForCreation(newTopicPath, session);
            // Create and set the new Asset
            assetMgr.createAsset(newTopicPath, null, "application/xml", true);
            // The freshly created jcr:content is removed and saved so the template's jcr:content
            // can be copied under the same name without a collision.
            Node parent = session.getNode(newTopicPath);
            Node jcrNode = parent.getNode("jcr:content");
            jcrNode.remove();
            session.save();
            
            // Copy the jcr:content subtree from the template asset.
            copyJcrContentSubtree(session, newTopicPath, templatePath);
            
            NodeUtils.updateJcrPropertiesForNewAsset(session, newTopicPath, isTemplate);
           
            //set docid update flag for new file
            NodeUtils.enableDocIdUpdate(newTopicPath, session, true);

            // Must run after the copy, since docstate properties would otherwise come across from
            // the template.
            removeCopiedDocstateProperty(newTopicPath,session);
            
            if (postprocess) {
            	// Re-imports the copied original rendition's XML through ImportServlet.create;
            	// otherwise the template-only path is used.
            	ImportServlet.create(
            		newTopicPath, 
            		null, 
            		session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream(), 
            		"application/xml",
            		resolver,
            		false);
            } else {
            	createForTemplate(session, newTopicPath, resolver);
            }
            
            // Set the title from template topic.
            // Non critical, so don't abort if topic didn't parse
            if( !isTemplate ) {
                // Only non-template topics get the caller's title; templates keep their copied
                // title.
                setTitleFromTemplate( title, newTopicPath, session );
            }
            
            if(!Environment.isUUID()){
                // Add an id derived from the template name to the XML
                setNewTopicProperties(newTopicPath, templatePath,session);
            }
            // Persists the property changes made since the last save inside the lock.
            session.save();
        }
    }

    void copyJcrContentSubtree(Session session, String newTopicPath, String templatePath) throws RepositoryException {
        // JcrUtil.copy places a copy of the template's jcr:content under the new asset node with
        // the name jcr:content.
        JcrUtil.copy(session.getNode(templatePath + "/" + "jcr:content" ), session.getNode(newTopicPath), "jcr:content");
    }
    
    void createForTemplate(Session session, String newTopicPath, ResourceResolver resolver) throws Exception {
        // Opens a second AssetManagerFacade from the resolver rather than reusing the one passed
        // into create.
        InputStream is = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
        AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
        ImportServlet.createForTemplates(newTopicPath, is, "application/xml",
                                         resolver,assetMgr);
    }
    
    private void removeCopiedDocstateProperty(String topicPath , Session session){
    try{
    		// Passes a null state for just this path; any exception is logged at info level and
    		// creation continues.
    		ProfileService.setdocstates(new String[] { topicPath }, null, session, false);
    	}catch(Exception e){
    		log.info("Error: " , e);
    	}
    }

    /**
     * Empty titles skip the rewrite. On any failure, including a template without a matching title
     * element, unsaved changes are discarded and a non-blank title is stored only as dc:title in
     * the metadata. A null title throws at length() and then gets no fallback, because isBlank
     * treats null as blank.
     */
    private void setTitleFromTemplate(String title, String newTopicPath, Session session) {
        // Set the title.
        try {
            try {
                Node newTopic = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content");
                // Replace the title element text when a title is given
                if ( title.length() != 0 ) {
                    DitaDoc ditadoc = new DitaDoc(session.getNode(newTopicPath));
                    NodeList nodeList = (NodeList) ditadoc.query(getTitleXPath(), XPathConstants.NODESET);
                    if (nodeList.getLength() == 0)
                        throw new Exception("No title element found in the template");
                    org.w3c.dom.Node domnode = nodeList.item(0);
                    Document document = domnode.getOwnerDocument();
                    Text titletext = document.createTextNode(title);
                    // Clears every child of the first matched title element, including nested
                    // markup, so that the new text becomes its only content.
                    while (domnode.hasChildNodes()) {
                        domnode.removeChild(domnode.getFirstChild());
                    }
                    domnode.appendChild(titletext);
                    // The serialized XML is written both to jcr:data and through the uuid-based
                    // JcrResource before the save.
                    String result_str = IOUtils.toString(ditadoc.serialize(), ditadoc.getEncoding());
                    JcrResource resource = ReferenceFactory.getInstance().getReference(null, newTopicPath).accept(ResourceFactory.getInstance(session));
                    
                    newTopic.setProperty("jcr:data", result_str);
                    // Timestamp is ISO 8601 style with milliseconds and a zone offset.
                    newTopic.setProperty("jcr:lastModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                    newTopic.setProperty("jcr:lastModifiedBy", session.getUserID());

                    resource.writeStreamToResource(IOUtils.toInputStream(result_str, StandardCharsets.UTF_8.toString()));
                    session.save();
                }
            } catch (Exception e) {
                // Since this is not that important, just log the error and proceed.
                log.info("Error: Unable to set title for {} from topic template due to", newTopicPath, e);
                // Refreshing with false drops any partial edits from the failed rewrite before the
                // metadata fallback is saved.
                session.refresh( false );
                if (!StringUtils.isBlank(title)) {
                    session.getNode(newTopicPath + "/jcr:content/metadata").setProperty("dc:title", title);
                	session.save();
                }
            }
        } catch (Exception e) {
            log.warn("Error: ", e);
        }
    }
    
    /**
     * Unlike the title step, this does not save itself; the final save in create persists it.
     */
    void setNewTopicProperties(String newTopicPath, String templatePath,Session session) {
        
        try {
            Node newTopic = session.getNode(newTopicPath + "/jcr:content/renditions/original/jcr:content");
            // Example: template "/content/dam/templates/concept.dita" with rendition uuid "abc"
            // gives the id "concept.dita_abc".
            String id = templatePath.substring(templatePath.lastIndexOf("/") + 1)+ "_" +newTopic.getProperty("jcr:uuid").getString();
            try {
                DomUtils domUtils=new DomUtils();
                InputStream is = domUtils.addIdToXML(newTopic.getProperty("jcr:data").getBinary().getStream(),id);
                JcrResource resource =  ReferenceFactory.getInstance().getReference(null, newTopicPath).accept(ResourceFactory.getInstance(session));
                newTopic.setProperty( "jcr:lastModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                newTopic.setProperty( "jcr:lastModifiedBy", session.getUserID());
                resource.writeStreamToResource(is);
            } catch (IOException e) {
                log.warn("Error: Encountered IO Exception", e);
            } catch (SAXException e) {
                log.warn("Error: Encountered an error while parsing", e);
            } catch (ParserConfigurationException e) {
                log.warn("Error: Encountered an error while configuring parser", e);
            }
            newTopic.setProperty( "jcr:lastModifiedBy", session.getUserID());
        } catch (Exception ex) {
            log.warn("Error: ", ex);
        }
 
    }
    
     /*
     * Method to clean out the unused properties copied over from template in the metadata node 
     */
    void cleanUpMetadataNodeUnusedProperties(String newTopicPath,boolean isTemplate,Session session){
 
        String metadataNodePath = newTopicPath + "/jcr:content/metadata";
        try {
            // Acts only for template assets that already have a metadata node; removing is skipped
            // for absent properties, and repository errors are logged without rethrowing so the
            // caller's ItemExistsException still follows.
            if(isTemplate && session.nodeExists(metadataNodePath)){
                Node metadataNode = session.getNode(metadataNodePath);
                NodeUtils.removePropertyIfExists(metadataNode, "dc:modified");
                NodeUtils.removePropertyIfExists(metadataNode, "jcr:lastModified");
                NodeUtils.removePropertyIfExists(metadataNode, "jcr:lastModifiedBy");
                session.save();
            }        
       } catch (RepositoryException e) {
         log.error("Error in clearing old timestamps from template");
       }    
    }
}
