package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What one SAX pass of a DITA document (PostProcessContentHandler) collects for post-processing:
 * title, class, type, encoding, ids, conditional attribute values and the link elements by kind.
 */
public class PostProcessPOJO {

    /** Repository path of the document. */
    public String docPath;
    /** Declared encoding of the document, UTF-8 when none. */
    public String encoding;
    /** Title of the root topic or map; null until one is found. */
    public String title;
    /** class attribute of the root element. */
    public String _class;
    public DocumentType documentType;
    /** Whether the title is built from a conref or conkeyref. */
    public boolean isDynamicTitle = false;

    /** Conditional attribute name to its values, as produced by AttributeParser. */
    public JSONObject cattr = new JSONObject();

    /** Link elements, each as {href, data, keyref, conref, conkeyref, _class}. */
    public JSONArray topicRefs = new JSONArray();
    /**
     * These arrays have the same entry shape as topicRefs. Every collection starts empty, so a
     * document without links of a kind gives an empty array, not null.
     */
    public JSONArray images = new JSONArray();
    public JSONArray objects = new JSONArray();
    public JSONArray xrefs = new JSONArray();
    public JSONArray crefs = new JSONArray();
    public JSONArray outrefs = new JSONArray();

    /** Every id attribute, in document order. */
    public List<String> ids = new ArrayList<>();
    /** Every reference attribute value with its type. */
    public List<Reference> allrefs = new ArrayList<>();
    /** Element name and text of each element with an id, by id. */
    public Map<String, TopicIdInfo> idInfoMap = new HashMap<>();
}
