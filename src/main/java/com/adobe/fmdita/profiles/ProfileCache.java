/*
 * Caches one DOM parser and one SAX parser per profile for each thread, each built with the
 * resolver of the profile's schema. The ThreadLocal gives every thread its own instance, so these
 * plain HashMaps are used by one thread only. A parser is reused until the profile's lastModified
 * differs from the value recorded when a parser was last created. Then both parsers of that
 * profile are dropped and rebuilt on request.
 */
package com.adobe.fmdita.profiles;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ProfileCache {

    private static ThreadLocal<ProfileCache> threadInstance = new ThreadLocal<>();
    /**
     * Holds the profile's lastModified from when its latest parser was made. An id with no entry
     * counts as unchanged.
     */
    Map<String, String> lastModifiedById = new HashMap<String, String>() ;
    Map<String, DomParser> dom = new HashMap<>();
    Map<String, SaxParser> sax = new HashMap<>();


    public static ProfileCache getInstance(){
        if(threadInstance.get() == null){
            ProfileCache c = new ProfileCache();
            threadInstance.set(c);
        }
        return threadInstance.get();
    }


    public DomParser getDomParserFromPath(String path, Session session) throws ParserConfigurationException, SAXException, RepositoryException{
        Profile profile = ProfileService.getProfileByPath(path, session);
        // Both maps are cleared because they share one stamp. Suppose SAX was built at T1, the
        // profile changes to T2, and DOM is rebuilt first and records T2. Without this, a later
        // SAX request would see no change and keep the T1 parser.
        if(lastModifiedById.get(profile.id) != null && !profile.lastModified.equals(lastModifiedById.get(profile.id))){
            dom.remove(profile.id);
            sax.remove(profile.id);
        }

        DomParser parser = dom.get(profile.id);
        if(parser == null){
            parser = new DomParser();
            parser.setValidatingWithCache(profile.schema.getResolver());
            dom.put(profile.id, parser);
            lastModifiedById.put(profile.id, profile.lastModified);
        }

        return parser;
    }

    public DomParser getDomParserFromNode(Node node) throws ParserConfigurationException, SAXException, RepositoryException{
        return  getDomParserFromPath(node.getPath(), node.getSession());
    }


    public SaxParser getSaxParserFromPath(String path, Session session) throws ParserConfigurationException, SAXException, RepositoryException{
        Profile profile = ProfileService.getProfileByPath(path, session);
        if(lastModifiedById.get(profile.id) != null && !profile.lastModified.equals(lastModifiedById.get(profile.id))){
            sax.remove(profile.id);
            dom.remove(profile.id);
        }

        SaxParser parser = sax.get(profile.id);
        if(parser == null){
            parser = new SaxParser();
            parser.setValidating(profile.schema.getResolver());
            sax.put(profile.id, parser);
            lastModifiedById.put(profile.id, profile.lastModified);
        }

        return parser;
    }
    public SaxParser getSaxParserFromNode(Node node) throws ParserConfigurationException, SAXException, RepositoryException{
        return getSaxParserFromPath(node.getPath(), node.getSession());
    }
}
