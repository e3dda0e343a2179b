/*
 * Loads an XML file stored in the JCR repository and parses it into a DOM document. Both Open
 * overloads reach the session-based loader; the repository variant first logs in as a service user
 * through ClosableState and parses inside that session. The loader reads the jcr:data binary of
 * the original rendition's content node, falling back to the node's own jcr:content. It picks a
 * parser from the profile found for that node and returns null after logging any failure.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;

import java.io.InputStream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The Class OpenXml.
 */
public class OpenXml
{
    protected static final Logger log = LoggerFactory.getLogger(OpenXml.class);


    /**
     * Open.
     *
     * @param filepath
     *            the filepath
     * @param repository
     *            the repository
     * @return the document
     * @throws RepositoryException
     *             the repository exception
     */
    public static Document Open(String filepath, SlingRepository repository) throws RepositoryException
    {
        return getDocumentFromXmlPath(filepath, repository);
    }


    /**
     * Open.
     *
     * @param filepath
     *            the filepath
     * @param session
     *            the session
     * @return the document
     * @throws Exception
     *             the exception
     */
    public static Document Open(String filepath, Session session) throws Exception
    {
        return getDocumentFromXmlPath(filepath, session);
    }
    
    
    private static Document getDocumentFromXmlPath(String filepath, SlingRepository repository) throws RepositoryException
    {
        // Parsing runs inside this block, so the whole document is read before the service-user
        // login is closed.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null))
        {
            Session session = loggedInState.getSession();
            return getDocumentFromXmlPath(filepath, session);
        }
    }
    
    
    private static Document getDocumentFromXmlPath(String filepath, Session session)
    {       
        try
        {
            Node node = getDataNodeFromPath(filepath,session);
			Binary binary = node.getProperty("jcr:data").getBinary();
			// The stream is closed by the try, and the binary is disposed in the finally even when
			// parsing throws.
			try (InputStream input = binary.getStream())
			{
			
			//try from input stream
			DomParser parser = ProfileService.getProfileByPath(node).schema.getParser();
			Document doc=parser.parse(input);
            // Normalizing merges adjacent text nodes and removes empty ones before callers walk
            // the tree.
            doc.getDocumentElement().normalize();
            return doc;
			}
			finally
			{
			    binary.dispose();
			}

		}
        catch(Exception e)
        {
			// A missing node, a missing jcr:data property or a parse error all end here, so
			// callers must expect null.
			log.warn("Error: ", e);
        }
        return null;
    }
    
    private static Node getDataNodeFromPath(String nodepath,Session session) throws Exception
    {   
        Node node = null; 
        
        try
        {
            // For "/a/b.xml" this first tries
            // "/a/b.xml/jcr:content/renditions/original/jcr:content".
            node = session.getNode(nodepath+"/"+"jcr:content"+"/"+"renditions"+"/original"+"/"+"jcr:content");
        }
        catch(Exception e)
        {
            // If this lookup also throws, the exception reaches the loader, which logs it and
            // returns null.
            node = session.getNode(nodepath+"/"+"jcr:content");
        }               
        return node;
    }   


}
