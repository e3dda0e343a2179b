/*
 * Holds shared string constants for DITA processing: attribute, element and class names from DITA
 * markup, values of the format attribute, and names of properties stored on repository nodes. It
 * also holds node-path suffixes and two fixed lists, one of file extensions and one of element
 * names. Every member is static final, so callers read the values directly and no instance is
 * needed.
 */
package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.List;

public class XmlGlobals {

    /*
	 * Attributes
	 */
    public static final String ATTR_KEYS = "keys";
    public static final String ATTR_HREF = "href";
    public static final String ATTR_DATA = "data";
    public static final String ATTR_KEYREF = "keyref";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_CONREF = "conref";
    public static final String ATTR_CONREFEND = "conrefend";
    public static final String ATTR_CATTR = "attrValList";
    public static final String ATTR_NAVTITLE = "navtitle";
    public static final String ATTR_CONKEYREF = "conkeyref";
    public static final String ATTR_FORMAT = "format";
    public static final String ATTR_ID = "id";
    public static final String ATTR_SCOPE = "scope";
    /**
     * Local, peer and external are values of the scope attribute named by ATTR_SCOPE, not
     * attribute names themselves.
     */
    public static final String ATTR_SCOPE_LOCAL = "local";
    public static final String ATTR_SCOPE_PEER = "peer";
    public static final String ATTR_SCOPE_EXTERNAL = "external";


    /**
     * Element tag names. ELEM_DITA is the root element of a file that holds several topics, and
     * ELEM_BOOKMAP and ELEM_CHAPTER come from the bookmap specialization.
     */
    public static final String ELEM_MAP = "map";
    public static final String ELEM_BOOKMAP = "bookmap";
    public static final String ELEM_CHAPTER = "chapter";
    public static final String ELEM_TOPIC = "topic";
    public static final String ELEM_TASK = "task";
    public static final String ELEM_CONCEPT = "concept";
    public static final String ELEM_REFERENCE = "reference";
    public static final String ELEM_DITA = "dita";
    public static final String ELEM_KEYDEF = "keydef";
    public static final String ELEM_TOPICREF = "topicref";
    public static final String ELEM_MAPREF = "mapref";
    public static final String ELEM_IMAGE = "image";
    public static final String ELEM_DITAVALREF = "ditavalref";

	/*
	 * Classes
	 */

    public static final String CLASS_MAP = "map/map";
    public static final String CLASS_TOPIC = "topic/topic";
    public static final String CLASS_TOPICREF = "map/topicref";
    public static final String CLASS_TITLE = "topic/title";
    /**
     * Holds two class tokens, the base map/topicref followed by its mapgroup-d/keydef
     * specialization. This matches the order in which a DITA class attribute lists one
     * module/element token per ancestor.
     */
    public static final String CLASS_KEYDEF = "map/topicref mapgroup-d/keydef";
    public static final String CLASS_IMAGE = "topic/image";
    public static final String CLASS_OBJECT = "topic/object";

	/*
	 * Formats
	 */
    public static final String FORMAT_MAP = "ditamap";
    /**
     * Values of the DITA format attribute. FORMAT_MAP is ditamap, which is also the extension of
     * map files.
     */
    public static final String FORMAT_DITA = "dita";
    public static final String FORMAT_XML = "xml";
    public static final String FORMAT_IMAGE = "image";
    public static final String FORMAT_DITAVAL = "ditaval";

	/*
	 * JCR attributes on nodes
	 */

    public static final String JCR_ATTR_TOPICREFS = "fmditaTopicrefs";
    public static final String JCR_ATTR_TITLE = "fmditaTitle";
    public static final String JCR_DYNAMIC_TITLE = "fmditaDynamicTitle";
    public static final String JCR_ATTR_IMAGES = "fmditaImages";
    public static final String JCR_ATTR_OBJECTS = "fmditaObjects";
    public static final String JCR_ATTR_XREFS = "fmditaXrefs";
    public static final String JCR_ATTR_CONREFS = "fmditaConrefs";
    public static final String JCR_ATTR_IDS = "fmditaIds";
    public static final String JCR_ATTR_DTD = "fmditaDtdPath";    
    public static final String JCR_ATTR_DEPENDENTS = "fmDependents";


    /*
	 * Map & KeyDef related 
	 */
    public static final String KEYDEF = "keydef";
    /**
     * Each MAPPED_ATTR_ value is the matching ATTR_ name with a dita_ prefix, and MAPPED_ATTR_TAG
     * has no ATTR_ counterpart. KEYDEF above repeats the value of ELEM_KEYDEF.
     */
    public static final String MAPPED_ATTR_KEYS = "dita_keys";
    public static final String MAPPED_ATTR_HREF = "dita_href";
    public static final String MAPPED_ATTR_KEYREF = "dita_keyref";
    public static final String MAPPED_ATTR_CLASS = "dita_class";
    public static final String MAPPED_ATTR_TAG = "dita_tag";
    public static final String MAPPED_ATTR_NAVTITLE = "dita_navtitle";
    
    /*
     * broken Xml path
     */
    public static final String BROKEN_XML_PATH = "/jcr:content/elements";
    /**
     * The last segment of BROKEN_XML_PATH, for code that needs the child name rather than the full
     * suffix.
     */
    public static final String BROKEN_XML_NODE_NAME = "elements";
    /*
     * JcrContentPath
     */
    public static final String JCR_CONTENT_PATH = "/jcr:content/renditions/original/jcr:content";
    /*
     * dita file extensions stringlist
     */
    public static final List<String> DITA_FILE_EXTENSIONS = Arrays.asList(FORMAT_XML, FORMAT_DITA, FORMAT_MAP);
    
    /**
     * Element names, mostly bookmap sections plus topicref, mapref and chapter. Like
     * DITA_FILE_EXTENSIONS, this list comes from Arrays.asList, so it is fixed-size: add or remove
     * throws UnsupportedOperationException, while set would still change the list every caller
     * shares.
     */
    public static final List<String> MAPDEPENDENTS_LIST = Arrays.asList("amendments", "appendix", "bibliolist", "bookabstract",
    		"booklist", "colophon", "chapter", "dedication", "draftintro", "figurelist", "tablelist", "toc", "topicref", 
    		"mapref", "preface", "part", "notices", "trademarklist", "indexlist");

    /*
     * Extensions for checking
     */
    public static final String DITA_EXTENSION = ".dita";
    /**
     * Like DITA_EXTENSION, this keeps the leading dot, unlike the bare xml, dita and ditamap
     * entries of DITA_FILE_EXTENSIONS.
     */
    public static final String XML_EXTENSION = ".xml";

    
}
