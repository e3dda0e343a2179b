/*
 * Loads rendition mapping XML files from the repository into static maps, each keyed by string and
 * holding a string-to-string map. initializeMap first replaces all three maps with new empty ones.
 * It then reads the jcr:data binary under jcr:content of the libs file and parses it with
 * RenditionMapParser into remditionMapLibs. If the apps file exists, it is parsed the same way
 * into remditionMapApps. Any failure is logged as a warning instead of thrown, so the maps can be
 * left empty or partly filled.
 */
package com.adobe.fmdita.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenditionMapping {

    protected static SlingRepository repository;
    protected static final Logger log =  LoggerFactory.getLogger(RenditionMapping.class);

    static Session session = null;
    public static Map<String  ,HashMap<String,String>> remditionMap = new HashMap<String, HashMap<String, String>>();
    /**
     * Filled by RenditionMapParser from the libs file. Because initializeMap assigns a new
     * instance on each call, a caller holding an earlier reference keeps the old contents.
     */
    public static Map<String  ,HashMap<String,String>> remditionMapLibs = new HashMap<String, HashMap<String, String>>();
    public static Map<String  ,HashMap<String,String>> remditionMapApps = new HashMap<String, HashMap<String, String>>();
    private static final String renditionMapLibsPath = "/libs/fmdita/config/renditionmap.xml";
    private static final String renditionMapAppsPath = "/apps/fmdita/config/renditionmap.xml";

    public static void initializeMap(Session session){

            // New maps are created before any read, so a failed read leaves empty or partial maps
            // rather than data from a previous call.
            remditionMap = new HashMap<String, HashMap<String, String>>();
            remditionMapLibs = new HashMap<String, HashMap<String, String>>();
            remditionMapApps = new HashMap<String, HashMap<String, String>>();

            InputStream isLibs = null;
            InputStream isApps = null;
            try{
                //Get the file and its input stream
                Node ntFileNodeLibs = session.getNode(renditionMapLibsPath);
                Node ntResourceNodeLibs = ntFileNodeLibs.getNode("jcr:content");
                isLibs = ntResourceNodeLibs.getProperty("jcr:data").getBinary().getStream();

                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                //turn-off xxe
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // The same parser instance is used again for the apps file, once the libs parse
                // has finished.
                SAXParser parser = parserFactory.newSAXParser();
                RenditionMapParser handlerLibs = new RenditionMapParser(remditionMapLibs);
                parser.parse(isLibs, handlerLibs);

                // The apps file is optional; without it remditionMapApps stays empty.
                if (session.nodeExists(renditionMapAppsPath)) {
                    Node ntFileNodeApps = session.getNode(renditionMapAppsPath);
                    Node ntResourceApps = ntFileNodeApps.getNode("jcr:content");
                    isApps = ntResourceApps.getProperty("jcr:data").getBinary().getStream();

                    RenditionMapParser handlerApps = new RenditionMapParser(remditionMapApps);
                    parser.parse(isApps, handlerApps);
                }
            }catch(Exception ex){
                // The exception is not rethrown, so callers get no signal of failure beyond this
                // log entry.
                log.warn("Error: Failed to initialize rendition map", ex);
            }


    }

}
