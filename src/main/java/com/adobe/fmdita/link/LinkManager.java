/*
 * Reports and rewrites references between DITA assets stored in the JCR repository, exposed as an
 * OSGi service. Query methods read each asset's outgoing and incoming references through
 * ReferenceManagement and turn them into strings with the href, conref and data adapters. The
 * results go into a caller-supplied map or into BackwardRefModel lists. Copy and move methods work
 * out each asset's new location with getDestPath, getSrcPath and checkIfPresent, then call
 * fixLinks, which opens a file, rewrites its link attributes through fixAttr and writes it back.
 * Folder moves run on BatchMoveThread, and the static batchMoveThread field lets the progress
 * endpoint read the latest move.
 */
package com.adobe.fmdita.link;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.OpenXml;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.References;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.postprocess.adapters.DataAdapter;
import com.adobe.fmdita.postprocess.adapters.DitaCoreReferenceAdapter;
import com.adobe.fmdita.postprocess.adapters.HrefAdapter;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CopyUuidConverter;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.workflow.WorkflowService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component
@Service(LinkManager.class)
@Properties({
    @Property(name = "service.description", value = "Dita CCMS Link Management service"),
    @Property(name = "service.vendor", value = "Adobe")
})
public class LinkManager {
    // Used only by BatchMoveThread, which opens a service-user resolver from it so the background
    // move does not depend on the request that started it.
    @org.apache.felix.scr.annotations.Reference
    private ResourceResolverFactory resolverFactory;

    // ClosableState opens separate service sessions from this repository in fixLinks and
    // fixReviewLinks. Their saves are therefore independent of the session the caller passes in.
    @org.apache.felix.scr.annotations.Reference
    SlingRepository repository;

    // Posts the version move events from patchVersions and BatchMoveThread. EventAdmin.sendEvent
    // delivers synchronously, so handlers run before the sending code continues.
    @org.apache.felix.scr.annotations.Reference
    EventAdmin eventAdmin;

    @org.apache.felix.scr.annotations.Reference
    private WorkflowService wfService;

    // fixUuidLinks calls this on the resolver before taking the session that the copies are
    // written through.
    @org.apache.felix.scr.annotations.Reference
    private SessionUtils sessionUtils;
    
    // fixUuidLinks calls this once per copied destination file, after the session has been saved.
    @org.apache.felix.scr.annotations.Reference
    private ReProcessAssetHandler reProcessAssetHandler;
    
    // When a batch move has its "flag" option set, BatchMoveThread uses this to check in
    // checked-out assets and to ask whether an asset can be checked in.
    @org.apache.felix.scr.annotations.Reference
    private AssetCheckoutService checkoutService;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    // A single shared slot: each moveInBatches call replaces it with a new thread, and
    // moveInBatchesMsgs always reads whichever thread is stored here. Messages from an earlier
    // thread can no longer be reached once it is replaced.
    public static BatchMoveThread batchMoveThread = null;
    // the file metadata is stored as a custom node under the asset.
    public static final String METADATA_INFO = "jcr:content/metadata";
    public static final String TITLE_PROPERTY = "fmditaTitle";
    public static final String SIZE_PROPERTY = "dam:size";
    public static final String STATUS_PROPERTY = "docstate";
    // Boolean marker on an asset's jcr:content. getAsyncPropertyFromNode treats its presence as
    // "an async move is recorded here".
    public static final String ASYNC_MOVE_PROPERTY = "fmaisasyncmove";
    // Holds the serialized AsyncMoveModel next to the marker. removeAsyncPropertyToNode removes it
    // only while the marker is present.
    public static final String ASYNC_MOVE_PROPERTY_OBJ = "fmasyncmoveobj";

    // Gson built from this builder serializes only fields marked @Expose. Reference objects are
    // written through ReferenceAdapter.
    protected final static GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    protected final static Gson gson = builder.registerTypeAdapter(Reference.class, new ReferenceAdapter()).create();

    /**
     * Returns the values of a property as an array,
     * whether the property is single or multi valued.
     *  
     * @param prop
     * @return
     * @throws Exception
     */
    private Value[] getValueArr(javax.jcr.Property prop) throws Exception {
        // isXref calls this so that a single-valued fmditaXrefs property can be iterated the same
        // way as a multi-valued one.
        if(prop.isMultiple()) {
            return prop.getValues();
        }
        else {
            Value[] value_arr = {prop.getValue()};
            return value_arr;
        }
    }
    
    // Splits the link at its first '#'. The part before it, URL-decoded, must name an existing
    // node. If element ids follow, they are split on '/' and every one must appear in the
    // comma-separated fmditaIds property of that node's jcr:content. Example:
    // "/content/dam/t.dita#t1/p2" is true only when the node exists and fmditaIds lists both "t1"
    // and "p2". Any exception yields false.
    private boolean getLinkStatus(Session session,String linkwithid) {
        try{
            String elemid = "";
            int indexhash = linkwithid.indexOf('#');
            String link;
            if(indexhash != -1){
                elemid = linkwithid.substring(indexhash + 1);
                link = linkwithid.substring(0,indexhash);
            } else {
                link = linkwithid;
            }
            // Only the path part is URL-decoded; the element ids are compared exactly as given.
            if(session.nodeExists(URLDecoder.decode(link,"UTF-8"))){
                if(elemid.length() != 0) {
                    Node linknode = session.getNode(URLDecoder.decode(link,"UTF-8") + "/" + "jcr:content");
                    // A missing fmditaIds property becomes an empty id list, so any link that
                    // carries a bookmark then fails the check.
                    String ids = NodeUtils.getNodeProperty(linknode,"fmditaIds") != null ? NodeUtils.getNodeProperty(linknode,"fmditaIds").getString() : "";
                    List<String> idlist = ids.equals("") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids.split(",")));
                    List<String> elemids = Arrays.asList(MiscUtils.split(elemid,"/"));
                    for (String eid : elemids) {
                        if(!idlist.contains(eid)) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }catch(Exception e){
            log.error(e.getMessage());
            return false;
        }
    }

    // The source path may hold several paths separated by ';'. Each existing path gets the marker
    // and the serialized model on its jcr:content, which is created as nt:unstructured if absent.
    // Missing paths are logged and skipped. A blank source or destination leaves everything
    // untouched. An exception ends the loop, so paths after it are not marked.
    public void addAsyncPropertyToNode(Session session, AsyncMoveModel asyncMoveMode, HashMap<String, Object> json ) {
		try {
			if (StringUtils.isBlank(asyncMoveMode.getSrcPath()) || StringUtils.isBlank(asyncMoveMode.getDestPath())) {
				log.info("Error: src path/dest path/ dest items  string is empty while adding async property");
				return;
			}

			String[] srcPaths = MiscUtils.split(asyncMoveMode.getSrcPath(), ";");
			for (int i = 0 ; i < srcPaths.length;i++) {
				Node node = JcrUtils.getNodeIfExists(srcPaths[i], session);
				
				if (node != null) {
					Node jcrNode = JcrUtils.getOrAddNode(node, "jcr:content", "nt:unstructured");
					
					if (jcrNode != null) {
						NodeUtils.setPropertySafe(jcrNode, ASYNC_MOVE_PROPERTY, true);
						AsyncMoveModel.saveToNode(session, jcrNode, asyncMoveMode);
						// Saving after each path keeps earlier paths marked even if a later one
						// throws.
						session.save();
					} else {
						log.info("Error: src path JCR content node is null while adding async property");
					}
				} else {
					log.info("Error: src path node is null while adding async property");
				}
			}
		} catch (Exception e) {
			log.info("Error: ",e);
		}
	}

    // Returns null for a blank path, a missing node, a missing jcr:content, or when the marker
    // property is absent. Only a present marker leads to rebuilding the model from the node.
    public static AsyncMoveModel getAsyncPropertyFromNode(Session session, String srcPathString) throws Exception {
        if (StringUtils.isBlank(srcPathString)) {
            return null;
        }

        Node node = JcrUtils.getNodeIfExists(srcPathString, session);
        if (node != null) {
            Node jcrNode = JcrUtils.getNodeIfExists(node,  "jcr:content");
            if (jcrNode != null) {
                if (jcrNode.hasProperty(ASYNC_MOVE_PROPERTY)) {
                    AsyncMoveModel asyncMoveModel = AsyncMoveModel.getFromToNode(session, jcrNode);
                    return asyncMoveModel;
                }
            }
        }
        return null;
    }

    // Removes both async properties only when the marker exists, then saves. Without the marker
    // nothing is removed and nothing is saved, even if the object property is present.
    public static void removeAsyncPropertyToNode(Session session, String srcPathString,HashMap<String, Object> json ) throws Exception {
        if (StringUtils.isBlank(srcPathString)) {
            return;
        }
        Node node = JcrUtils.getNodeIfExists(srcPathString, session);
        if (node != null) {
            Node jcrNode = JcrUtils.getNodeIfExists(node, "jcr:content");
            if (jcrNode != null) {
                if (jcrNode.hasProperty(ASYNC_MOVE_PROPERTY)) {
                    jcrNode.getProperty(ASYNC_MOVE_PROPERTY).remove();
                    if (jcrNode.hasProperty(ASYNC_MOVE_PROPERTY_OBJ)) {
                        jcrNode.getProperty(ASYNC_MOVE_PROPERTY_OBJ).remove();
                    }
                    session.save();
                }
            }
        }
    }

    // Results are keyed by the original link string, bookmark included. A link with a URL protocol
    // is marked true without any lookup. An absolute repository path or URL is checked with
    // getLinkStatus on its full form, bookmark included. A relative link gets no entry at all. A
    // failure on one link is logged and the loop moves on to the next.
    public void getLinksStatus(Session session,String[] links,HashMap<String,Boolean> json){
        try{
            for(String link : links){
                String temp = link;
                try{
                    // The bookmark is dropped only to classify the link; temp still carries it for
                    // the lookup and as the key.
                    if(link.contains("#")) {
                        link = MiscUtils.split(link,"#")[0];
                    }
                    if (checkIfExternal(link)) {
                        json.put(temp, true);
                    } else if (PathUtils.isAbsolutePath(link) || PathUtils.isAbsoluteURL(link)) {
                        json.put(temp,getLinkStatus(session, temp));
                    }
                } catch(Exception e){
                    log.info("Error: ",e);
                }
            }
        } catch(Exception e){
            log.info("Error: ",e);
        }
    }

    /**
     * we do a quick check to find out if the reference is external.
     * the way this works is we parse the link with the url parser
     * if the protocol can be extracted, then the link is treated as
     * external.
     */
    private static boolean checkIfExternal(String link) {

        URL url = null;
        try {
            url = new URL(link);
            url.getProtocol();
            return true;
        } catch (MalformedURLException e) {
            // whenever the url doesn't have a protocol
            // it gives this error.
            return false;
        }
    }
    
    // First pass: every DITA file among the links is opened, and each topic/image reference in it
    // is resolved against that file's node into imageList. Second pass: each input link found in
    // imageList goes to "images", and every other link goes to "xrefs". Example: links "/a/t.dita"
    // and "/a/i.png", where t.dita has an image pointing at i.png, give images ["/a/i.png"] and
    // xrefs ["/a/t.dita"].
    public void categorizeLinks(Session session,ResourceResolver resolver,String[] links,HashMap<String, Object> json ) {
        
        List<String> images = new ArrayList<String>();
        List<String> xrefs = new ArrayList<String>();
        List<String> imageList = new ArrayList<String>();
        // One cache is shared by every DitaDoc opened in the first pass.
        ProfileCache cache = new ProfileCache();

        for(String link : links) {
            try {
                // The decoded, bookmark-free form is used only for opening the file. The second
                // pass compares the links exactly as they were passed in.
                link = URLDecoder.decode(link,"UTF-8");
                link = PathUtils.getURLWithoutBookmark(PathUtils.getURLWithoutQueryParams(link));
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(link))) {
                    Node linkNode = session.getNode(link);
                    DitaDoc ditaDoc = new DitaDoc(linkNode, cache);
                    List<Reference> imageRefs = ditaDoc.getReferences(e
                        -> Utils.hasClass(e, "topic/image"), false);
                for (Reference reference : imageRefs) {
                    imageList.add(PathUtils.getResolvedRelativePath(linkNode, reference.getValue()));
                }
                }
            } catch (Exception e) {
                log.info("Error: ", e);
            }
        }
        // A link counts as an image only when some DITA file in this same call references it as an
        // image; non-DITA links are otherwise classed as xrefs.
        for(String link : links) {
            if (imageList.contains(link)) {
                images.add(link);
            }
            else {
                xrefs.add(link);
            }
        }
        json.put("images", images);
        json.put("xrefs", xrefs);
    }
    
    

    // True for the repository root, /content, /content/dam and blank input. getLinks,
    // getForwardLinks, getBackwardLinks, fixPathLinksImpl and fixReviewLinks skip such items, so
    // these broad roots never drive an asset query.
    public boolean filterItem(String item) {
        if (item.equals("/")) {
            return true;
        }
        if (item.equals("/content")) {
            return true;
        }
        if (item.equals("/content/dam")) {
            return true;
        }
        if (StringUtils.isBlank(item)) {
            return true;
        }
        return false;
    }
    
    public NodeIterator getAllAssetNodes(String path, Session session) throws RepositoryException {
        Node node = session.getNode(path);
        String expression = "";
        // ISO9075 encoding keeps path segments that XPath would reject, such as names starting
        // with a digit, valid inside the query.
        String encPath = ISO9075.encodePath(path);
        // for a folder return all assets
        if (FileUtils.isFolder(node.getProperty("jcr:primaryType").getString())) {
            expression = "/jcr:root" + encPath + "//*[@jcr:primaryType='dam:Asset']";
        }
        else {
            expression = "/jcr:root" + encPath + "[@jcr:primaryType='dam:Asset']";
        }
		Query query = session.getWorkspace().getQueryManager().createQuery(expression, Query.XPATH);
		QueryResult result = query.execute();
		return result.getNodes();
    }

    // Each item is URL-decoded and loses a trailing '/'; empty and filtered items are skipped.
    // Every asset under an item adds its non-blank outgoing href, conref and data values as one
    // forward entry, but only when it has at least one. Its incoming values are inverted into
    // backwardref, keyed by value, listing every scanned asset that produced it. The three lists
    // go into json. After an exception, only the partial forward and backward lists are written
    // and "allassets" is missing.
    public void getLinks(Session session, QueryManager queryManager,
            String[] items, HashMap<String, Object> json) {
        List<Object> forwardrefs = new ArrayList<Object>();
        List<Object> backwardrefs = new ArrayList<Object>();
        List<Object> allassets = new ArrayList<Object>();
        try {
            ProfileCache cache = new ProfileCache();
            HashMap<String, List<String>> backwardref = new HashMap<String, List<String>>();
            for (String item : Arrays.asList(items)) {
                item = URLDecoder.decode(item, "UTF-8");
                if (item.endsWith("/")) {
                    item = item.substring(0, item.length() - 1);
                }
                if (item.length() == 0) {
                    continue;
                }
                if (filterItem(item)) {
                    continue;
                }
                NodeIterator nodes = getAllAssetNodes(item, session);
                while (nodes.hasNext()) {
                    List<String> obj = new ArrayList<String>();
                    Node node = nodes.nextNode();
                    String path = node.getPath();

                    // Skips any result whose path runs through a jcr:content node, so only
                    // top-level asset nodes are reported.
                    if(path.contains("jcr:content")) {
                        continue;
                    }
                    allassets.add(path);
                    // handle forward refs
                    References allrefs = ReferenceManagement.getRefs(path, session);
                    List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(allrefs, path, session, cache, false);
                    List<Value> values = new ArrayList<Value>();
                    List<Value> multimediaValues = new ArrayList<Value>();
                    List<Value> conrefValues = new ArrayList<Value>();
                    HrefAdapter hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);
                    ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);
                    DataAdapter dataAdapter = new DataAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);

                    // Each adapter appends only its own kind of reference, so the three lists stay
                    // separate before they are merged into obj in href, conref, data order.
                    hrefAdapter.adapt(outrefs, values);
                    conrefAdapter.adapt(outrefs, conrefValues);
                    dataAdapter.adapt(outrefs, multimediaValues);

                    for (Value value : values) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }

                    for (Value value : conrefValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }

                    for (Value value : multimediaValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }

                    Map<String, Object> forwardref = new HashMap<String, Object>();
                    forwardref.put("path", path);
                    forwardref.put("forwardrefs", obj);

                    // When getRefs returns null, the asset is treated as having no incoming
                    // references.
                    List<com.adobe.fmdita.postprocess.Reference> inrefs = new ArrayList<com.adobe.fmdita.postprocess.Reference>();
                    if (allrefs != null) {
                        inrefs = Arrays.asList(allrefs.inrefs);
                    }
                    if (inrefs == null) {
                        throw new IllegalArgumentException("Inrefs is null");
                    }

                    // The forward values have already been copied into obj as strings, so these
                    // lists can be reset and reused for the incoming pass.
                    conrefValues = new ArrayList<Value>();
                    values = new ArrayList<Value>();
                    multimediaValues.clear();

                    hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.INREF,
                            false);
                    conrefAdapter = new ConrefAdapter(path, session,
                            ReferenceManagement.RefType.INREF, false);
                    dataAdapter = new DataAdapter(path, session, ReferenceManagement.RefType.INREF,
                            false);
                    hrefAdapter.adapt(inrefs, values);
                    conrefAdapter.adapt(inrefs, conrefValues);
                    dataAdapter.adapt(inrefs, multimediaValues);

                    // backwardref accumulates across all items and assets, so one key can collect
                    // paths from several scanned folders.
                    for (Value value : values) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        List<String> temp_list = null;
                        if (backwardref.containsKey(value.getString())) {
                            temp_list = backwardref.get(value.getString());
                        } else {
                            temp_list = new ArrayList<String>();
                        }
                        temp_list.add(path);
                        backwardref.put(value.getString(), temp_list);
                    }
                    for (Value value : multimediaValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        List<String> temp_list = null;
                        if (backwardref.containsKey(value.getString())) {
                            temp_list = backwardref.get(value.getString());
                        } else {
                            temp_list = new ArrayList<String>();
                        }
                        temp_list.add(path);
                        backwardref.put(value.getString(), temp_list);
                    }
                    // Each incoming conref value must be in target#fragment form. The fragment is
                    // attached to the scanned path instead. Example: value "/a/b.dita#t1/p1" seen
                    // while scanning "/x/c.dita" adds "/x/c.dita#t1/p1" under key "/a/b.dita".
                    for (Value value : conrefValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        List<String> temp_list = null;
                        String target = MiscUtils.split(value.getString(), "#")[0];
                        String data = MiscUtils.split(value.getString(), "#")[1];
                        if (backwardref.containsKey(target)) {
                            temp_list = backwardref.get(target);
                        } else {
                            temp_list = new ArrayList<String>();
                        }
                        temp_list.add(path + "#" + data);
                        backwardref.put(target, temp_list);
                    }
                    if (!obj.isEmpty()) {
                        forwardrefs.add(forwardref);
                    }
                }
            }
            // Backward entries are built only after every item has been scanned, in HashMap order
            // rather than discovery order.
            for (String path : backwardref.keySet()) {
                HashMap<String, Object> temp_obj = new HashMap<String, Object>();
                temp_obj.put("path", path);
                List<String> temp = backwardref.get(path);
                temp_obj.put("backwardrefs", temp);
                if (!temp.isEmpty()) {
                    backwardrefs.add(temp_obj);
                }
            }
                json.put("forwardRefs", forwardrefs);
                json.put("backwardRefs", backwardrefs);
                json.put("allassets", allassets);

        } catch (Exception e) {
            json.put("forwardRefs", forwardrefs);
            json.put("backwardRefs", backwardrefs);
            log.error("Unable to get refs", e);
        }
    }
    
    // Resolves key-based references of each item against the key space of the given ditamap. A
    // KEYREF resolves its key; when the resolved path exists with the requested element ids, the
    // full path#ids is added, otherwise the bare path. Keys that do not resolve are dropped. For
    // other reference types, only HREF values are added, unchanged. Items that end up with nothing
    // are left out. Any exception stops the whole call and may leave "forwardRefs" unset.
    public void getFullLinks(Session session, String ditamap, String[] items, HashMap<String, Object> json) {
        try {
            ProfileCache cache = new ProfileCache();
            
            MapDocument mapDocument = new MapDocument(session.getNode(ditamap));
            SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
            Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
            List<Object> forwardrefs = new ArrayList<Object>();
            for (String item : Arrays.asList(items)) {
                item = URLDecoder.decode(item, "UTF-8");
                List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(item, session, cache);
                List<Reference> listRefs = new DitaCoreReferenceAdapter().adapt(outrefs);
                List<String> obj = new ArrayList<String>();
                for (Reference reference : listRefs) {
                    String value = reference.getValue();
                    Reference.ReferenceType type = reference.getType();

                    if (value == null) {
                        continue;
                    }
                    if (type == Reference.ReferenceType.KEYREF) {
                        // Without a '/', indexslash is -1, so elemid becomes the whole value. That
                        // is why fullPath is reset to the bare path below. Example: "intro/sec1"
                        // with intro mapped to "/content/dam/t/intro.dita" is checked as
                        // "/content/dam/t/intro.dita#sec1".
                        int indexslash = value.indexOf("/");
                        String elemid = value.substring(indexslash + 1);
                        String key;
                        if (indexslash == -1) {
                            key = value;
                        } else {
                            key = value.substring(0, indexslash);
                        }
                        String path = resolveKeyref(keySpace, key);

                        if (!path.isEmpty()) {
                            String fullPath = path + "#" + elemid;
                            if (indexslash == -1) {
                                fullPath = path;
                            }

                            if (getLinkStatus(session, fullPath)) {
                                obj.add(fullPath);
                            }else if(type == Reference.ReferenceType.HREF){
                                obj.add(value);
                            } else {
                                obj.add(path);
                            }
                        }
                    } else {
                        if (type == Reference.ReferenceType.HREF) {
                            obj.add(value);
                        }
                    }
                }

                Map<String, Object> forwardref = new HashMap<String, Object>();
                forwardref.put("path", item);
                forwardref.put("forwardrefs", obj);

                if (!obj.isEmpty()) {
                    forwardrefs.add(forwardref);
                }
            }
            json.put("forwardRefs", forwardrefs);

        }catch(Exception e){
            log.info("Error: ",e);
        }
    }



    public static Set<String> getResolvedForwardRefs(Document ditamap) {
        return null;
    }

    // Collects the set of target paths that a node references. HREF and DATA values are
    // URL-decoded. A CONREF keeps the part before '#' and is skipped when that part is empty, as
    // with a same-file "#id". CONKEYREF (key before '/') and KEYREF (whole value as key) are
    // resolved only when keyspace is non-null, and unresolved keys are dropped. The set removes
    // duplicates. The result is null when the adapter returns null.
    public static Set<String> getResolvedForwardRefs(Node x, Map<String,String> keyspace, ProfileCache cache, boolean noPeerLink) throws Exception {
        String basepath = x.getPath();
        Set<String> res = new HashSet<String>();
        Session session = x.getSession();
        List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(basepath, session, cache);
        // With noPeerLink set, only non-null references whose peer ref is blank are kept.
        if (noPeerLink) {
            outrefs = outrefs == null ?
                    outrefs
                    :
                    outrefs.stream()
                    .filter(outRef -> outRef != null && StringUtils.isBlank(outRef.getPeerRef()))
                    .collect(Collectors.toList());
        }

        List<Reference> listRefs = new DitaCoreReferenceAdapter().adapt(outrefs);
        if (listRefs == null) {
            return null;
        }

        for (Reference reference : listRefs) {
            if (reference == null) {
                continue;
            }
            String value = reference.getValue();
            Reference.ReferenceType type = reference.getType();
            if (value != null) {
                if (type == Reference.ReferenceType.HREF) {
                    String hrefValue = URLDecoder.decode(value, "UTF-8");
                    res.add(hrefValue);
                } else if(type == Reference.ReferenceType.DATA) {
                    String dataValue = URLDecoder.decode(value, "UTF-8");
                    res.add(dataValue);
                }
                else if(type == Reference.ReferenceType.CONREF) {
                    String path = StringUtils.substringBefore(value, "#");
                    if (!path.isEmpty())
                        res.add(path);
                }
                if (keyspace != null) {
                    if (type == Reference.ReferenceType.CONKEYREF) {
                        String key = StringUtils.substringBefore(value, "/");
                        String path = resolveKeyref(keyspace, key);
                        if (!path.isEmpty()) {
                            res.add(path);
                        }
                    }
                    if (type == Reference.ReferenceType.KEYREF) {
                        String path = resolveKeyref(keyspace, value);

                        if (!path.isEmpty()) {

                            res.add(path);
                        }
                    }
                }
            }
        }
        return res;
    }

    // Lists the peer refs of the map's outgoing references, each passed through
    // PathUtils.getFilePath, in the order returned. A null reference list counts as empty, null
    // entries and null peer refs are dropped, and duplicates are kept.
    public static List<String> getPeerRefs(Session session, String ditamap) {
        ProfileCache cache = new ProfileCache();
        List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(ditamap, session, cache);
        outrefs = outrefs == null
                ?
                new ArrayList<>()
                :
                outrefs;
        return outrefs.stream()
                .filter(reference -> reference != null && reference.getPeerRef() != null)
                .map(com.adobe.fmdita.postprocess.Reference::getPeerRef)
                .map(PathUtils::getFilePath)
                .collect(Collectors.toList());
    }

    // Works like getFullLinks but for content references. A CONKEYREF is resolved through the
    // map's key space and adds path#ids; when those ids do not check out, it still adds the same
    // path#ids. A plain CONREF is added unchanged, and other types are ignored. A failure on one
    // reference is logged and the rest continue. Items whose adapter returns null, or that collect
    // nothing, are left out.
    public void getConrefs(Session session, String ditamap, String[] items, HashMap<String, Object> json) {
        try {
            MapDocument mapDocument = new MapDocument(session.getNode(ditamap));
            SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
            Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
            ProfileCache cache = new ProfileCache();
            List<Object> conrefs = new ArrayList<Object>();
            for (String item : Arrays.asList(items)) {
                item = URLDecoder.decode(item, "UTF-8");
                List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(item, session, cache);
                List<Reference> listRefs = new DitaCoreReferenceAdapter().adapt(outrefs);

                if (listRefs == null) {
                    continue;
                }

                List<String> obj = new ArrayList<String>();
                for (Reference reference : listRefs) {
                    String value = reference.getValue();
                    Reference.ReferenceType type = reference.getType();
                    try {
                        if (type == Reference.ReferenceType.CONKEYREF) {
                            // As in getFullLinks: a value with no '/' gives indexslash -1, so
                            // fullPath falls back to the resolved path alone.
                            int indexslash = value.indexOf("/");
                            String elemid = value.substring(indexslash + 1);
                            String key;
                            if (indexslash == -1) {
                                key = value;
                            } else {
                                key = value.substring(0, indexslash);
                            }
                            String path = resolveKeyref(keySpace, key);

                            if (!path.isEmpty()) {
                                String fullPath = path + "#" + elemid;
                                if (indexslash == -1) {
                                    fullPath = path;
                                }

                                if (getLinkStatus(session, fullPath)) {
                                    obj.add(fullPath);
                                } else if (type == Reference.ReferenceType.CONREF) {
                                    obj.add(value);
                                } else {
                                    obj.add(fullPath);
                                }
                            }
                        }
                        else {
                            if (type == Reference.ReferenceType.CONREF) {
                                obj.add(value);
                            }
                        }
                    } catch (Exception e) {
                        log.info("Error: {}", e.getMessage(), e);
                    }
                }

                Map<String, Object> conref = new HashMap<String, Object>();
                conref.put("path", item);
                conref.put("conrefs", obj);

                if (!obj.isEmpty()) {
                    conrefs.add(conref);

                }
            }

            json.put("conRefs", conrefs);

        } catch (Exception e) {
            log.info("Error: ", e);
        }
    }

    /**
*
* @param keyref
* @return the resolved path of keyref if the keyref exists in keyspace.if not return empty.
*/
private static String resolveKeyref(Map<String, String> keyspace, String keyref) {
// The empty default is the "unresolved" signal; every caller checks isEmpty before it uses the
// result.
String resolvedPath = "";
if(keyref != null && !keyref.isEmpty()) {
    if(keyspace.containsKey(keyref)) {
        resolvedPath = keyspace.get(keyref);
    }
}
return resolvedPath;
}

    // Forward half of getLinks, limited to assets with a DITA extension. One difference: an empty
    // item throws instead of being skipped, which ends the loop. The catch still writes whatever
    // was gathered, so the caller gets a partial list rather than nothing.
    public void getForwardLinks(Session session, QueryManager queryManager,
            String[] items, HashMap<String, Object> json) {   

        List<Object> forwardrefs = new ArrayList<Object>();
        ProfileCache cache = new ProfileCache();
        
        try {
            for (String item : Arrays.asList(items)) {
                item = URLDecoder.decode(item, "UTF-8");
                if (item.endsWith("/")) {
                    item = item.substring(0, item.length() - 1);
                }
                // The input "/" becomes "" after the trailing slash is stripped, so it lands here
                // rather than in filterItem.
                if (item.length() == 0) {
                    throw new Exception("getLinks call item is empty");
                }
                if (filterItem(item)) {
                    continue;
                }
                NodeIterator nodes = getAllAssetNodes(item, session);
                while (nodes.hasNext()) {
                    List<String> obj = new ArrayList<String>();
                    Node node = nodes.nextNode();
                    String path = node.getPath();

                    if(path.contains("jcr:content") || (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path)))) {
                        continue;
                    }
                    List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(path, session, cache);                    
                    List<Value> values = new ArrayList<Value>();
                    List<Value> conrefValues = new ArrayList<Value>();
                    List<Value> multimediaValues = new ArrayList<Value>();
                    HrefAdapter hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);
                    ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);
                    DataAdapter dataAdapter = new DataAdapter(path, session, ReferenceManagement.RefType.OUTREF, true);
                    
                    hrefAdapter.adapt(outrefs, values);
                    conrefAdapter.adapt(outrefs, conrefValues);
                    dataAdapter.adapt(outrefs, multimediaValues);
                    
                    for (Value value : values) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }

                    for (Value value : conrefValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }

                    for (Value value : multimediaValues) {
                        if (value.getString().trim().length() == 0) {
                            continue;
                        }
                        obj.add(value.getString());
                    }
                    
                    Map<String, Object> forwardref = new HashMap<String, Object>();
                    forwardref.put("path", path);
                    forwardref.put("forwardrefs", obj);
                    
                    if (!obj.isEmpty()) {
                        forwardrefs.add(forwardref);
                    }
                }
            }
                json.put("forwardRefs", forwardrefs);

        } catch (Exception e) {
        	json.put("forwardRefs", forwardrefs);
            log.info("Error: ",e);
        }        
    } 
    
    // Href and data incoming values are put into one list. Null is returned only when both
    // adapters produce nothing. Because blank values are filtered after that check, a non-null
    // model can still carry an empty refs list.
    public BackwardRefModel getBackwardHref(String path,Session session,List<com.adobe.fmdita.postprocess.Reference> inrefs) throws RepositoryException {
    	BackwardRefModel backwardref = new BackwardRefModel();
    	List<Value> values = new ArrayList<Value>();

        HrefAdapter hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
        hrefAdapter.adapt(inrefs, values);
        
        DataAdapter dataAdapter = new DataAdapter(path, session, ReferenceManagement.RefType.INREF, false);       
        dataAdapter.adapt(inrefs, values);

        if(values.isEmpty()) {
        	return null;
        }
        List<String> temp_list = new ArrayList<String>();
        for (Value value : values) {
            if (value.getString().trim().length() == 0) {
                continue;
            }
            temp_list.add(value.getString());
        }
        backwardref.setPath(path);
        backwardref.setRefs(temp_list);
        
        return backwardref;
    }
    
    // Groups incoming conref values of target#fragment form under this asset's path plus the
    // fragment. Example: for path "/a/t.dita", the values "/b/m.dita#c1" and "/c/n.dita#c1" give
    // one model, path "/a/t.dita#c1" with refs ["/b/m.dita", "/c/n.dita"]. The result is never
    // null; it is an empty list when nothing matches.
    public List<BackwardRefModel> getBackwardConrefs(String path,Session session,List<com.adobe.fmdita.postprocess.Reference> inrefs)
    throws RepositoryException {
    	List<BackwardRefModel> backwardrefs = new ArrayList<BackwardRefModel>();
    	List<Value> conrefValues = new ArrayList<Value>();
    	
        ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
        conrefAdapter.adapt(inrefs, conrefValues);
        
        if(conrefValues.isEmpty()) {
        	return backwardrefs;
        }
        
        HashMap<String,List<String>> backConref = new HashMap<String,List<String>>();
        
        for (Value value : conrefValues) {
            if (value.getString().trim().length() == 0) {
                continue;
            }
            //target#data
            String data = MiscUtils.split(value.getString(), "#")[1];
            String target = MiscUtils.split(value.getString(), "#")[0];
            String conrefVal = path + "#" + data;
            List<String> temp_list = new ArrayList<String>();
            if(backConref.containsKey(conrefVal)) {
            	temp_list = backConref.get(conrefVal);
            }
            temp_list.add(target);
            backConref.put(conrefVal, temp_list);
        }
        for(String conrefVal : backConref.keySet()) {
        	List<String> val = backConref.get(conrefVal);
        	if(val.isEmpty())
        		continue;
        	BackwardRefModel backwardref = new BackwardRefModel();
    	    backwardref.setPath(conrefVal);
        	backwardref.setRefs(val);
        	backwardrefs.add(backwardref);
        }
        return backwardrefs;
    }
    
    // Reads the incoming references once and passes them to both builders. The href model, if any,
    // is appended after the conref models.
    public List<BackwardRefModel> getBackReferences(String path,Session session) throws RepositoryException {
        List<com.adobe.fmdita.postprocess.Reference> inRefs = ReferenceManagement.getInrefs(path,session);
    	BackwardRefModel href = getBackwardHref(path,session,inRefs);
    	List<BackwardRefModel> conRefs = getBackwardConrefs(path,session,inRefs);
    	if(href != null)
    		conRefs.add(href);
    	return conRefs;
    }

    // Unlike the other link queries, items are used without URL-decoding. An empty item throws.
    // The catch logs it and still returns the models collected so far under "backwardRefs".
    public Map<String, List<BackwardRefModel>> getBackwardLinks(Session session, QueryManager queryManager, String[] items) {
    	Map<String, List<BackwardRefModel>> json = new HashMap<String,List<BackwardRefModel>>();
    	List<BackwardRefModel> backwardrefs = new ArrayList<BackwardRefModel>();
        try {
            for (String item : Arrays.asList(items)) {
                if (item.endsWith("/")) {
                    item = item.substring(0, item.length() - 1);
                }
                if (item.length() == 0) {
                    throw new Exception("getLinks call item is empty");
                }
                if (filterItem(item)) {
                    continue;
                }
                NodeIterator nodes = getAllAssetNodes(item, session);
                while (nodes.hasNext()) {
                    Node node = nodes.nextNode();
                    String path = node.getPath();
                    if(path.contains("jcr:content")) {
                        continue;
                    }
                    backwardrefs.addAll(getBackReferences(path,session));
                }
            }
            json.put("backwardRefs", backwardrefs);
        } catch (Exception e) {
            json.put("backwardRefs", backwardrefs);
            log.error(e.getMessage());
        } 
        return json;
    }
    
    // Copies each source file or folder to destPath and rewrites references in the copies. First,
    // destination names are chosen for every source. Then, holding ImportServlet.mutex, it maps
    // every asset below each source to a source reference, a destination path and a destination
    // reference. Finally each DITA file is streamed through CopyUuidConverter, so references to
    // any copied asset point at its copy, and is written with ImportServlet.create. Returns the
    // source-to-destination path map.
    public Map<String,String> fixUuidLinks(String[] srcPaths, String destPath, MimeTypeService mimeTypeService, ResourceResolver resolver, String destFileName) throws Exception {
    	sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
    	Session session = resolver.adaptTo(Session.class);
    	ProfileCache cache = new ProfileCache();
    	List<String> destPaths = new ArrayList<String>();
    	HashMap<String,String> srcDestPathMap = new HashMap<String, String>();
    	HashMap<String,String> srcDestRefMap = new HashMap<String, String>();
    	HashMap<String,String> destRefMap = new HashMap<String, String>();

        List<Node> copied = new ArrayList<Node>();
    	UuidConverter uc = UuidConverter.getinstance(session);
    	PathConverter pc = null;
        
		// Validation steps
		for (String src_item : srcPaths) {
            // A source without a file extension is treated as a folder. checkIfPresent is true
            // when destPath equals the source or lies beneath it. Example: copying
            // "/content/dam/a" into "/content/dam/a/b" throws here.
            if (StringUtils.isBlank(FilenameUtils.getExtension(src_item))
                    && checkIfPresent(destPath, src_item)) {
                throw new Exception(
                        "Attempt to copy a folder to a location within the same folder");
            }
			// the reference might be a uuid
            com.adobe.fmdita.uuid.Reference _ref = ReferenceFactory.getInstance().getReference(null, src_item);
			// ReferenceFactory decides the form of the source string. For a UUID-form source, the
			// reference string itself becomes the destination name.
			if(_ref instanceof UuidReference) {
				String name = _ref.getString();
	            String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, name));
	            destPaths.add(res); 
			}
			else {
				String name = "";
	        	// A non-empty destFileName overrides the name for every non-UUID source in this
	        	// call. Otherwise NodeUtils derives a name from the source file name against the
	        	// destination node.
	        	if (StringUtils.isNotEmpty(destFileName)) {
	        		name = destFileName;
	        	} else {
					name = NodeUtils.getUniqueNodeNameWithExtension(
							session.getNode(destPath),
							FilenameUtils.getName(src_item));
	        	}
	            String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, name));
	            destPaths.add(res);
	        }
		}

		// Holding ImportServlet.mutex keeps this copy from interleaving with other code that locks
		// the same object. refresh(true) pulls in changes saved elsewhere while keeping this
		// session's pending changes.
		synchronized (ImportServlet.mutex) {
			session.refresh(true);
			int i = -1;
	    	for(String src_item : srcPaths) {
	    		++i;
    			NodeIterator nodes = this.getAllAssetNodes(src_item, session);
                long len = nodes.getSize();
                // there is a case where the folder has no assets
    			if(!nodes.hasNext() && StringUtils.isBlank(FilenameUtils.getExtension(src_item))) {
					String temp = getDestPath(srcPaths,
							destPaths.toArray(new String[destPaths.size()]),
							destPath, src_item, false);
					Node node = JcrUtils.getOrAddNode(session.getNode(destPath), FilenameUtils.getBaseName(temp));
					copied.add(node);
    			}
                
                len = nodes.getSize();
				while (nodes.hasNext()) {
					String src_path = "";
					try {
						Node node = nodes.nextNode();
						src_path = node.getPath();
						if (src_path.contains("jcr:content"))
							continue;

						// we can compute the source reference only
						// the destination reference needs to be changed
						// separately
						com.adobe.fmdita.uuid.Reference src_ref = ReferenceFactory.getInstance()
								.getReference(null, src_path).accept(uc);
						// The UUID converter is tried first and the path converter is the
						// fallback. If both return null, the throw aborts the whole copy before
						// any file is written.
						if (src_ref == null) {
							log.debug(
									"defaulting to path reference for file",
									src_path);
                            pc = PathConverter.getinstance(session);
                            src_ref = ReferenceFactory.getInstance()
                                    .getReference(null, src_path).accept(pc);
                            if(src_ref == null) {
                                throw new Exception("Unable to get reference for path " + src_path);
                            }
						}
						String dest_path = null;
						// Destinations come from the names fixed in the validation loop, so a file
						// inside a copied folder keeps its position relative to that folder.
						String temp = getDestPath(srcPaths,
								destPaths.toArray(new String[destPaths.size()]),
								destPath, src_path, false);
						log.debug("target to copy source file {} is {} ", src_path, temp);
						com.adobe.fmdita.uuid.Reference dest_ref = null;
						com.adobe.fmdita.uuid.Reference _ref = ReferenceFactory.getInstance()
								.getReference(null, src_path);
						// For a UUID-form source, the destination file is renamed to the new
						// reference's resource path plus the source file's extension.
						if (_ref instanceof UuidReference) {
							dest_ref = UuidReference.getInstance(src_path);
							// rename the node
							String newFileName = dest_ref.getResourcePath()
									+ "."
									+ FilenameUtils.getExtension(src_path);
							dest_path = PathUtils.rename(temp, newFileName);
						} else {
							dest_path = temp;
							dest_ref = ReferenceFactory.getInstance()
									.getReference(null, dest_path).accept(uc);
							// When the converter finds no reference for the destination path, a
							// reference built from the source path is used instead.
							if (dest_ref == null) {
								// nothing was found for the destination
								dest_ref = UuidReference.getInstance(src_path);
							}
						}
						// srcDestRefMap drives CopyUuidConverter. destRefMap supplies each
						// destination's reference at creation. srcDestPathMap is what the method
						// returns.
						srcDestRefMap.put(src_ref.getResourcePath(),
								dest_ref.getResourcePath());
						srcDestPathMap.put(src_path, dest_path);
                        destRefMap.put(dest_path, dest_ref.getResourcePath());
					} 
					catch (Exception e) {
						log.info("Error: Unable to copy/fix path {}",
								src_path, e);
						// Any failure while mapping one asset is rethrown, so nothing is created
						// unless every asset mapped.
						throw new Exception("Unable to copy path " + src_path + " due to " + e.getMessage());
					}
				}
			}
			
			// prepare the converter here
			ReferenceVisitor<com.adobe.fmdita.uuid.Reference> converter = new CopyUuidConverter(
					srcDestRefMap);

			// One converter built from the complete reference map serves every file, so a file's
			// links to any other copied file are redirected as well.
			DitaDocumentConverter ddc = DitaDocumentConverterFactory
					.getInstance(cache, converter, session);
			try {
				for (Map.Entry<String, String> entry : srcDestPathMap
						.entrySet()) {
					String src = entry.getKey();
					String mimeType = mimeTypeService.getMimeType(src);
					String dest = entry.getValue();
                    String uuid = destRefMap.get(dest);
                    com.adobe.fmdita.uuid.Reference uuid_ref =  ReferenceFactory.getInstance().getReference(dest, uuid);
					
					// this is a resource opened from the active jcr
					// which might have other uncommitted changes
					Node node = session.getNode(src);
                    JcrInputStreamReader reader = new JcrInputStreamReader(node);
                    
                    InputStream converted_stream = null;
                    try {
                        // Only files with a DITA extension go through conversion; all other assets
                        // are copied as read.
                        if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(src))) {
                            converted_stream = reader.read();
                            try {
                                // convert parts of the xml the and stream back
                                converted_stream = ddc.stream2stream(src, converted_stream);
                            }
                            catch(Exception e) {
                                // If conversion fails, the partly read stream is closed and the
                                // source is read again from the start, so the file is still
                                // copied, just without conversion.
                                if(converted_stream != null) {
                                    IOUtils.closeQuietly(converted_stream);
                                }
                                converted_stream = reader.read();
                                log.warn("Parse error during copy {} . Copying file without conversion.", src, e);
                            }
                        }

                        else {
                            converted_stream = reader.read();
                        }
                        // Parent folders of the destination are created first, since create writes
                        // only the asset itself.
                        NodeUtils.PrepareFolders(session, Text.getRelativeParent(dest, 1), true);
                        ImportServlet.create(dest, uuid_ref, converted_stream, mimeType, resolver, false);
                        UuidUtils.copyAssetProperties(src, dest, session);

						copied.add(session.getNode(dest));
					} finally {
                        // Closing the stream, saving, and triggering the update workflow sit in
                        // finally, so they run whether or not creation of this file succeeded.
                        if(converted_stream != null) {
                            IOUtils.closeQuietly(converted_stream);
                        }
                        session.save();
                        reProcessAssetHandler.triggerDamUpdateWorkflow(session, dest);
                    }
				}
			} catch (Exception e) {
                // refresh(false) drops only unsaved changes. Files already saved in earlier
                // iterations stay in place when a later one fails.
                session.refresh(false);
				log.info("Error: Copy failed due to ", e);
                session.save();
				throw new Exception("Copy failed due to " + e.getMessage());
			}
		}
		return srcDestPathMap;
    }
    
    /**
	 * Get all the assets present under a path
	 * @param path
	 * @param session
	 * @return
	 * @throws RepositoryException 
	 */
    public List<String> getAllAssets(String path, Session session) throws RepositoryException {
    	// Walks the node tree directly instead of querying. Folder-type nodes are descended into
    	// child by child, dam:Asset nodes are collected, and all other nodes are ignored. Example:
    	// folder "/d/docs" holding "t.dita" and subfolder "img" holding "x.png" gives
    	// ["/d/docs/t.dita", "/d/docs/img/x.png"].
    	Node node = session.getNode(path);
        String primaryType = node.getPrimaryNodeType().getName();
        List<String> res = new ArrayList<String>();
        if(FileUtils.isFolder(primaryType)){
        	// recurse
        	NodeIterator iter = node.getNodes();
        	while(iter.hasNext()) {
        		Node _node = iter.nextNode();
        		res.addAll(getAllAssets(_node.getPath(), session));
        	}
        }
        else {
        	if(primaryType.equals("dam:Asset")) {        		
        		res.add(path);
        	}
        }
        return res;
    }
    
    // Runs a folder move in the background. It validates every source, moves each with
    // Workspace.move, and outside UUID mode patches links in moved files and in files that
    // reference them. After that it sends version move events. Patching and events come in batches
    // separated by sleeps. As an inner class it uses the enclosing service's factory, checkout
    // service, event admin and fixLinks. Progress lines go to msgs for polling clients.
    class BatchMoveThread extends Thread {

        /**
         * information about the move operation to be performed
         * The data structure is as follows:
         * <pre>
         *  {
         *  	"flag": true,
         *  	"flag2": true,
         *  	"batchsize": 50,
         *  	"sleep": 5,
         *  	srcpaths: [
         *  	],
         *      destpath : "/some/path"
         *  }
         * </pre> 
         * sleep is given in seconds.
         */
        JSONObject obj;
        /**
         * Guards msgs. Both write and getMsgs hold it, so the list is never read while a line is
         * being appended.
         */
        private final Object LOCK = new Object();
        /**
         * the log sharing between the client and the
         * server for the duration of the move operation
         */
        private volatile List<String> msgs;
        /**
         * tracks running status of the thread
         */
        private volatile boolean running = true;
        /**
         * The thread is not started here; moveInBatches starts it.
         */
        public BatchMoveThread(JSONObject obj) {
            this.obj = obj;
            this.msgs = new ArrayList<String>();
        }

        private void write(String msg) {
            synchronized(LOCK) {
                this.msgs.add(msg);
            }
        }

        /**
         * client uses this to receive progress regularly
         * @param counter state up to which the server has sent info
         */
        public String getMsgs(int counter) {

            // The reply starts with the message count, or -1 once the thread has stopped, followed
            // by every message from index counter onward, ending with a newline. Example: with 5
            // messages and counter 3 while running, the reply is "5", then messages 4 and 5, one
            // per line.
            synchronized(LOCK) {
                try {
                    int size = this.msgs.size();
                    String res = String.valueOf(size) + "\n";
                    if(!this.running) {
                        res = String.valueOf(-1) + "\n";
                    }
                    // if nothing new has been received return only the count
                    if(counter >= size) {
                        return res;
                    }
                    res = res + String.join("\n", this.msgs.subList(counter, size));
                    if(!res.endsWith("\n")) {
                        res = res + "\n";
                    }

                    return res;
                } catch (NullPointerException ex) {
                    log.error("received null pointer in bulk move get messages ", ex);
                    return "";
                }

            }
        }

        public void run() {
            // The try-with-resources closes the service resolver when run ends, whether it
            // completes or aborts.
            try(ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                this.running = true;
                ResourceResolver resolver = closableResolver.getResolver();
                Session session = resolver.adaptTo(Session.class);
                List<String> checkedout = new ArrayList<String>();
                HashMap<String,String> errors = new HashMap<String,String>();
                // "flag" enables checking in checked-out assets before patching them. "flag2"
                // enables renaming a destination folder when its name is taken. "batchsize" is how
                // many files are handled before a pause. "sleep" is the pause in seconds; 5
                // becomes 5000 ms here.
                Boolean flag = obj.getBoolean("flag");
                Boolean flag2 = obj.getBoolean("flag2");
                Integer breakat = obj.getInt("batchsize");
                Integer interval = obj.getInt("sleep") * 1000;
                JSONArray _srcPaths = obj.getJSONArray("srcpaths");
                String destPath = obj.getString("destpath");
                List<String> srcPaths = new ArrayList<String>();
                List<String> destPaths = new ArrayList<String>();
                List<String> folderNames = new ArrayList<String>();
                int numMoved = 0;
                int numPatched = 0;
                int numNotPatched = 0;

                // validate the inputs
                if(StringUtils.isBlank(destPath) || !session.nodeExists(destPath)) {
                    throw new Exception("No node present at path " + destPath);
                }
                Node dNode = session.getNode(destPath);
                for(int i=0; i < _srcPaths.length(); i++) {
                    String _srcPath =  _srcPaths.getString(i);

                    // a parent and its child cannot be moved together
                   for(int j=i+1; j < _srcPaths.length();j++) {
                       String _jsrcPath = _srcPaths.getString(j);
                       if(
                               checkIfPresent(_srcPath, _jsrcPath)
                               ||
                               checkIfPresent(_jsrcPath, _srcPath)
                         ){
                           throw new Exception("Cannot move a parent and child folder at the same time " +
                                   _jsrcPath + " " + _srcPath);
                       }
                   }

                    String _destPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, FilenameUtils.getName(_srcPath)));
                    if(
                            StringUtils.isBlank(_srcPath)
                            ||
                            !session.nodeExists(_srcPath)
                            ) {
                        throw new Exception("No node present at path " + _srcPath);
                    }
                    // Only folders are accepted as sources for a batch move.
                    if(!FileUtils.isFolder(session.getNode(_srcPath).getPrimaryNodeType().getName())) {
                        throw new Exception("The path " + _srcPath + " is not a folder");
                    }
                    String _name = FilenameUtils.getName(_srcPath);
                    String name = _name;
                    int counter = 0;
                    // A name is taken if an earlier source in this batch claimed it or the
                    // destination already has a child with it. With flag2, numbered suffixes
                    // starting at 0 are tried. Example: if "docs" exists, "docs0" is tried, then
                    // "docs1". Without flag2, the first clash aborts.
                    do {
                        if (folderNames.contains(name) || dNode.hasNode(name)) {
                            if (!flag2) {
                                throw new Exception(
                                        "The destination folder cannot have multiple files/folders with the name " + FilenameUtils.getName(_srcPath));
                            }
                            name = _name + String.valueOf(counter);
                            counter++;
                        }
                    } while (folderNames.contains(name) || dNode.hasNode(name));
                    folderNames.add(name);
                    // Replaces the last segment of the default destination with the chosen name.
                    int idx = _destPath.lastIndexOf("/");
                    _destPath = _destPath.substring(0, idx) + "/" + name;
                    srcPaths.add(_srcPath);
                    destPaths.add(_destPath);
                }


                if( !Environment.isUUID()) {
                    this.write("The move operation is starting now and would take some time before the patching starts");
                }
                for(int i=0;i < srcPaths.size();i++) {
                    String _srcPath = srcPaths.get(i);
                    String _destPath = destPaths.get(i);
                    this.write("Moving  " + _srcPath + " to " + _destPath);
                    // Workspace.move persists immediately without session.save. Every move
                    // finishes before any patching starts, and a later failure does not undo
                    // earlier moves.
                    session.getWorkspace().move(_srcPath, _destPath);
                }

                // In UUID mode the operation ends after moving; no links are patched and no
                // version events are sent.
                if(Environment.isUUID()) {
                    this.write("DONE");
                    running = false;
                    return;
                }
                // now the files have been moved. do the batch job
                this.write("Calculating files to be patched");
                Set<String> forwardRefs = new HashSet<String>();
                Set<String> backwardRefs = new HashSet<String>();
                JSONArray move_arr = new JSONArray();

                // getDestPath with an exact source match returns that source's chosen destination,
                // so each moved folder is walked at its new location.
                for(String item : srcPaths) {
                    String itemdestPath = FilenameUtils.separatorsToUnix(
                            getDestPath(
                                    srcPaths.toArray(new String[srcPaths.size()]),
                                    destPaths.toArray(new String[destPaths.size()]),
                                    destPath,
                                    item,
                                    false
                            ));
                    
                    if (itemdestPath.endsWith("/")) {
                        itemdestPath = itemdestPath.substring(0,
                                itemdestPath.length() - 1);
                    }
                    List<String> res = LinkManager.this.getAllAssets(itemdestPath, session);
                    for(String nodePath :  res) {
                        
                    	Node jcrContentNode = session.getNode(nodePath).getNode("jcr:content");
                        if (nodePath.contains("jcr:content"))
                            continue;
                        numMoved++;
                        boolean isxml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(nodePath));
                        // getSrcPath maps each moved asset back to its old path. That old path is
                        // used as the ref for fixLinks and to look up incoming references.
                        String itemSrcPath = FilenameUtils.separatorsToUnix(getSrcPath(
                                srcPaths.toArray(new String[srcPaths.size()]),
                                destPaths.toArray(new String[destPaths.size()]),
                                    "", nodePath, false));
                        JSONObject obj2 = new JSONObject();
                        obj2.put("newPath", nodePath);
                        // Each old/new pair is queued in move_arr for the version move events sent
                        // after patching.
                        obj2.put("oldPath", FilenameUtils.separatorsToUnix(getSrcPath(
                                srcPaths.toArray(new String[srcPaths.size()]),
                                destPaths.toArray(new String[destPaths.size()]),
                                    destPath, nodePath, false)));
                        move_arr.put(obj2);
                        // A cq:drivelock on jcr:content marks a checked-out file. With flag, it is
                        // checked in and given a new revision before patching. If it cannot be
                        // checked in, the asset is skipped entirely, including its referrers.
                        // Without flag, a DITA file is counted as not patched and left out of
                        // forward patching, but its referrers are still processed.
                        if(jcrContentNode.hasProperty("cq:drivelock")) {
                            this.write("Warning : File " + nodePath + " is checked out");
                            checkedout.add(nodePath);
                            if (flag) {
                                Asset asset = resolver.getResource(nodePath)
                                        .adaptTo(Asset.class);
                                if (!LinkManager.this.checkoutService
                                        .canCheckIn(asset)) {
                                    this.write("Warning :Unable to check in "
                                            + nodePath);
                                    if (isxml)
                                        ++numNotPatched;
                                    continue;
                                }
                                LinkManager.this.checkoutService.checkIn(asset);
                                asset.createRevision("", "");
                                if (isxml)
                                    forwardRefs.add(itemSrcPath);
                            } else {
                                if (isxml) {
                                    ++numNotPatched;
                                }
                            }
                        }
                        else {
                            if(isxml)
                                forwardRefs.add(itemSrcPath);
                        }
						// Incoming references are looked up under the asset's old path and turned
						// into href, conref and data values.
						List<com.adobe.fmdita.postprocess.Reference> references = ReferenceManagement
								.getInrefs(itemSrcPath, session);

						// convert it to href, conref and data values
						HrefAdapter hrefAdapter = new HrefAdapter(itemSrcPath,
								session, ReferenceManagement.RefType.INREF, false);
						ConrefAdapter conrefAdapter = new ConrefAdapter(
								itemSrcPath, session, ReferenceManagement.RefType.INREF, false);
						DataAdapter dataAdapter = new DataAdapter(itemSrcPath,
								session, ReferenceManagement.RefType.INREF, false);
                        ValueFactory vFactory = session.getValueFactory();

						List<Value> hrefvalues = new ArrayList<Value>();
						List<Value> conrefvalues = new ArrayList<Value>();
						List<Value> multimediaValues = new ArrayList<Value>();

						hrefAdapter.adapt(references, hrefvalues);
						conrefAdapter.adapt(references, conrefvalues);
						dataAdapter.adapt(references, multimediaValues);

						// Conref and data values are added twice: once without their bookmark and
						// once as they are. The bookmark-free form is what names the referring
						// file as a node.
						for (Value val : conrefvalues) {
							hrefvalues.add(vFactory.createValue(
									PathUtils.getURLWithoutBookmark(val
											.getString())));
						}

						hrefvalues.addAll(conrefvalues);

						for (Value val : multimediaValues) {
							hrefvalues.add(vFactory.createValue(
									PathUtils.getURLWithoutBookmark(val
											.getString())));
						}
						hrefvalues.addAll(multimediaValues);

						// Each referrer that exists as a node joins backwardRefs. Being a set, it
						// keeps a file referenced by several moved assets only once. Checked-out
						// referrers follow the same flag rules as moved files. Note that the
						// not-patched count here depends on whether the moved asset, not the
						// referrer, is a DITA file.
						for (Value val : hrefvalues) {
                            String _path = val.getString();
                            if (!session.nodeExists(_path)) {
                                // this is a malformed reference
								continue;
							}
							Node _node = session.getNode(_path);
							if (_node.getNode("jcr:content").hasProperty("cq:drivelock")) {
								this.write("Warning : File " + _path
										+ " is checked out");
								checkedout.add(_path);
								if (flag) {
									Asset asset = resolver.getResource(_path)
											.adaptTo(Asset.class);
									if (!LinkManager.this.checkoutService
											.canCheckIn(asset)) {
										this.write("Warning :Unable to check in "
												+ _path);
										if(isxml) ++numNotPatched;
										continue;
									}
									LinkManager.this.checkoutService
											.checkIn(asset);
									asset.createRevision("", "");
									backwardRefs.add(_path);
                                } else {
                                    if(isxml)
                                        ++ numNotPatched;
                                }
                            }
                            else {
                                backwardRefs.add(_path);
                            }
                        }
                    }
                }
                // One counter spans both patching loops, so the sleep cadence continues from
                // forward into backward patching. Example: with batchsize 50, pauses follow the
                // 50th, 100th, and so on, files overall.
                int count = 0;

                this.write("Patching forwardrefs");
                // Forward patching passes isForward true, so every link in a moved file is
                // recomputed relative to its new folder. A new processXML set is passed each time
                // and discarded.
                for(String ref : forwardRefs) {
                    if(ref.trim().length() == 0) continue;
                    this.write("Patching references in file " + ref);
                    if(LinkManager.this.fixLinks(ref, srcPaths.toArray(new String[srcPaths.size()]), destPaths.toArray(new String[destPaths.size()]), destPath, false, true, new HashSet<>(), errors))
                        ++numPatched;
                    else
                        ++numNotPatched;
                    count++;
                    if(count % breakat == 0) {
                        this.intermittentThreadSleep(interval);
                    }
                }
                this.write("Patching backrefs");
                // Backward patching passes isForward false, so only links pointing into the moved
                // folders change.
                for(String ref : backwardRefs) {
                    if(ref.trim().length() == 0) continue;
                    this.write("Patching references in file " + ref);
                    if( LinkManager.this.fixLinks(ref, srcPaths.toArray(new String[srcPaths.size()]), destPaths.toArray(new String[destPaths.size()]), destPath, false, false, new HashSet<>(), errors))
                        ++numPatched;
                    else
                        ++numNotPatched;
                    count++;
                    if(count % breakat == 0) {
                        this.intermittentThreadSleep(interval);
                    }
                }

                this.write("Patching versionrefs");
				// Version events are sent in chunks of batchsize entries, with a pause after every
				// chunk except the last. Example: 120 entries with batchsize 50 give events of 50,
				// 50 and 20 entries, and two pauses.
				JSONArray sub_arr = new JSONArray();
				// split them into sets of the batch size
				for (int i = 0; i < move_arr.length(); i++) {
					JSONObject obj3 = move_arr.getJSONObject(i);
					sub_arr.put(obj3);
					this.write("Patching version ref with pathmap "
							+ obj3.toString());
					if ((i + 1) % breakat == 0
							|| i == move_arr.length() - 1) {
						Map<String, String> properties = new HashMap<String, String>();
                        properties.put("path", "/fmdita/operation/move");
                        properties.put("MOVE_MAP", sub_arr.toString());
                        Event moveEvent = new Event("com/adobe/fmdita/postprocess/version/move", properties);
                        LinkManager.this.eventAdmin.sendEvent(moveEvent);
                        LinkManager.this.log.info("Move event sent with move mapping " + sub_arr.toString());
                        sub_arr = new JSONArray();
						if (i != move_arr.length() - 1)
							this.intermittentThreadSleep(interval);
					}
				}
				if(!checkedout.isEmpty()) {
				    if(!flag) {
                        this.write("Following files could not be patched as they are already checked out");
                    }
                    else {
                        this.write("Following files which were checked out earlier are now checked in and a new version has been created");
                    }
				}
				// The checked-out list is written as a single message, even when it is empty.
				this.write(StringUtils.join(checkedout,"\n"));
				if(errors.entrySet().size() > 0) {
                    for(Map.Entry<String,String> e : errors.entrySet()) {
                        this.write("File " + e.getKey() + " could not be patched due to " + e.getValue());
                    }
                }
                this.write("Number of files moved : " + numMoved);
                this.write("Number of files patched : " + numPatched);
                this.write("Number of files not patched : " + numNotPatched);
                this.write("DONE");
                running = false;
            }
            catch(Exception e) {
                // Clearing running makes later polls report -1. Moves and patches completed before
                // the exception stay in place.
                running = false;
                this.write("Operation has been aborted due to " + e.getMessage());
                log.error("Fatal error during move in batches", e);
            }
        }

        /**
         * Sleeps in slices of at most 30 seconds and writes a line before each slice, so a long
         * wait keeps producing progress. Example: 75000 ms sleeps 30000, 30000, then 15000, with
         * three messages. A zero interval returns at once.
         */
        private void intermittentThreadSleep(int interval) throws Exception {
            final int SPLIT_INTERVAL = 30000;
            if(interval == 0) {
                return;
            }
            int left = interval;
            do {
                this.write("Waiting for sleep timer to expire...");
                if(left < SPLIT_INTERVAL) {
                    Thread.sleep(left);
                }
                else {
                    Thread.sleep(SPLIT_INTERVAL);
                }
                left -= SPLIT_INTERVAL;
            }while(left > 0);
        }
    }


    /**
     * the api which triggers the move operation
     * @param request
     * @param response
     */
    public void moveInBatches(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        try {
            // The thread is started and "Success" returned at once. Validation failures inside the
            // thread show up only in its messages. Only a JSON parse or start failure gives the
            // 400 response.
            LinkManager.batchMoveThread = new LinkManager.BatchMoveThread(new JSONObject(request.getParameter("json")));
            LinkManager.batchMoveThread.start();
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.setContentType("text/plain;charset=utf-8");
            response.getWriter().write("Success");
            response.getWriter().flush();
            response.getWriter().close();
        } catch (Exception e) {
            log.info("Exception occurred moveInBatches : ", e);
            DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Failure");
            log.warn("Exception occurred moveInBatches ", error, e);
            ResponseUtils.updateStatusOfResponse(response,
                    SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(),
                    "text/plain;charset=utf-8");
            response.getWriter().flush();
            response.getWriter().close();
        }
    }

    /**
     * the api with which to receive progress
     * from the move operation
     * @param request
     * @param response
     */
    public void moveInBatchesMsgs(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        String res = "";
        // Without a counter parameter the body is empty. Otherwise the counter is parsed as an
        // integer and handed to the stored thread's getMsgs.
        if(request.getParameter("counter") != null)
            res = LinkManager.batchMoveThread.getMsgs(Integer.valueOf(request.getParameter("counter")));
        else
            res = "";

        response.setStatus(SlingHttpServletResponse.SC_OK);
        response.setContentType("text/plain;charset=utf-8");
        response.getWriter().write(res);
        response.getWriter().flush();
        response.getWriter().close();
    }

    // Items come URL-decoded and separated by ';'. In UUID mode each path maps to its UUID;
    // otherwise to an empty string. The JSON has the form {"labels": {path: label}}. A decoding or
    // runtime error is logged and the labels gathered so far are still returned.
    public String appendUUID(SlingHttpServletRequest request) {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        HashMap<String, HashMap<String, String>> responseMap = new HashMap<>();
        HashMap<String, String> labels = new HashMap<>();
        try {
            String[] paths = request.getParameter("items") != null ?
                    MiscUtils.split(URLDecoder.decode(request.getParameter("items"), "UTF-8"), ";") :
                    new String[0];
            for(String path: paths) {
                if(Environment.isUUID()) {
                    String uuid = UuidUtils.getUUID(path, session);
                    labels.put(path, uuid);
                }
                else {
                    labels.put(path, "");
                }
            }
        } catch (RuntimeException | UnsupportedEncodingException ex) {
            log.error("Exception occurred while appending UUID : ", ex.getMessage());
            log.debug("Exception occurred while appending UUID : ", ex); // log actual exception in debug logs
        }
        responseMap.put("labels", labels);
        return PublishUtils.gson.toJson(responseMap);
    }

    // Patches links after a move or rename done elsewhere. A "move" first sends version events;
    // review workflows are then updated. processXML collects every file to touch: unchecked
    // backward refs, mapped to their new location when they were under a source, plus every DITA
    // asset under each destination. Then referring files are patched, then moved files with their
    // own links. Each fixLinks removes its file from processXML, and the files left over are
    // touched.
    public void fixPathLinksImpl(Session session, String srcPathString, Boolean renameStep, String destPath, String subop,
                                 String destPathsString, String allassetsString,
                                 String forwardRefsString, String backwardRefsString, String uncheckrefs) throws Exception {
		String[] srcPaths = MiscUtils.split(srcPathString, ";");
		String[] destPaths = MiscUtils.split(destPathsString, ";");
		String[] allassets = MiscUtils.split(allassetsString, ";");

		session.getWorkspace().getQueryManager();

        // Only the "move" sub-operation sends version events; a rename or other value skips them.
        if(subop != null && subop.equals("move")) {
            patchVersions(allassets,srcPaths,destPaths,destPath,renameStep);
        }
        fixReviewLinks(srcPaths, destPaths, destPath, renameStep, null);

        String[] forwardRefs = MiscUtils.split(forwardRefsString, ";");
        HashSet<String> forwardRefSet = new HashSet<String>();
        forwardRefSet.addAll(Arrays.asList(forwardRefs));

        String[] backwardRefs = MiscUtils.split(backwardRefsString, ";");
        HashSet<String> backardRefSet = new HashSet<String>();
        backardRefSet.addAll(Arrays.asList(backwardRefs));

        HashSet<String> processXML = new HashSet<String>();

        // This string is decoded here; the other strings arrive already decoded from fixPathLinks.
        if(uncheckrefs != null) {
            String[] unchecked = MiscUtils.split(URLDecoder.decode(uncheckrefs,"UTF-8"),";");
            for(int i=0;i< unchecked.length;i++) {
                if (unchecked[i].trim().length() == 0)
                    continue;
                if(presentInPaths(unchecked[i],srcPaths)) {
                    processXML.add(FilenameUtils.separatorsToUnix(getDestPath(srcPaths,destPaths,destPath,unchecked[i],renameStep)));
                }
                else {
                    processXML.add(unchecked[i]);
                }
            }
        }

        for(String item: Arrays.asList(srcPaths)) {
            String itemdestPath = FilenameUtils.separatorsToUnix(getDestPath(srcPaths, destPaths, destPath, item, renameStep));
            if (itemdestPath.endsWith("/")) {
                itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
            }
            if (filterItem(itemdestPath)) {
                continue;
            }
            Node destNode = JcrUtils.getNodeIfExists(itemdestPath, session);
			// A missing destination ends the whole method here. Review workflows and version
			// events have already been processed, but no file is patched or touched.
			if (destNode == null) {
                log.info("Error: dest path {} does not exist exit fix path links. error occurred while fixing {}", itemdestPath, item);
                return;
            }
            NodeIterator nodes = this.getAllAssetNodes(itemdestPath, session);
            while(nodes.hasNext()) {
                Node  node = nodes.nextNode();
                String nodePath = node.getPath();
                if(nodePath.contains("jcr:content") || (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(nodePath)))) {
                    continue;
                }
                processXML.add(nodePath);
            }
        }

        // patch the files holding backward references
        for(String ref : backardRefSet) {
            if(backardRefSet.isEmpty()){
                break;
            }
            if(ref.trim().length() == 0) continue;
            fixLinks(ref, srcPaths, destPaths, destPath, renameStep, false, processXML);
        }
        // now the moved files holding forward references
        for(String ref : forwardRefSet) {
            if(forwardRefSet.isEmpty()){
                break;
            }
            if(ref.trim().length() == 0) continue;
            // Forward refs outside the moved sources are skipped; only files that moved need their
            // own relative links recomputed.
            if(!this.presentInPaths(ref, srcPaths)) continue;
            fixLinks(ref, srcPaths, destPaths, destPath, renameStep, true, processXML);
        }


        // touch the remaining files so that they are marked as modified
        for (String path: processXML) {
            if (path.trim().length() == 0)
                continue;
            try {
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                // Each remaining file gets its original rendition rewritten with one trailing
                // space and a new lastModified, and is saved on its own. A failure on one file is
                // logged and the loop continues.
                String data = session.getNode(path + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getString();
                session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data", data.concat(" "));
                session.save();
            } catch (Exception e) {
                log.info("Error: Unable to process backref path " + path + " . Backref link may be broken.");
            }
		}
	}
    
    // srcPaths, destPath, forwardRefs and backwardRefs must be present, because URLDecoder.decode
    // rejects null. A missing "rename" parses as false. uncheckedbackwardRefs is passed through
    // raw and decoded in fixPathLinksImpl.
    public void fixPathLinks(SlingHttpServletRequest request) throws Exception {
		String srcPaths = URLDecoder.decode(request.getParameter("srcPaths"), "UTF-8");
        boolean renameStep = Boolean.valueOf(request.getParameter("rename"));
        String destPath = URLDecoder.decode(request.getParameter("destPath"), "UTF-8");

        // the sub operation type; a "move" also patches versions
        String subop = request.getParameter("subop") != null ? URLDecoder.decode(request.getParameter("subop"), "UTF-8") : null;
        String destPaths = request.getParameter("destPaths") != null ? URLDecoder.decode(request.getParameter("destPaths"), "UTF-8") : "";
        String allassets = request.getParameter("allassets") != null ? URLDecoder.decode(request.getParameter("allassets"), "UTF-8") : "";
        String uncheckedbackwardRefs = request.getParameter("uncheckedbackwardRefs");

        String forwardRefs = URLDecoder.decode(request.getParameter("forwardRefs"), "UTF-8");
        String backwardRefs = URLDecoder.decode(request.getParameter("backwardRefs"), "UTF-8");

        Session session = request.getResourceResolver().adaptTo(Session.class);
        fixPathLinksImpl(session, srcPaths, renameStep, destPath, subop, destPaths, allassets, forwardRefs, backwardRefs, uncheckedbackwardRefs);
    }
    
    // Pairs every asset's old path with its destination and sends all pairs in one event under the
    // move topic. No event is sent when the array is empty. A failure is logged rather than
    // thrown, so the patching that follows still runs.
    private void patchVersions(String[] allassets,String[] srcPaths, String[] destPaths,String destPath, boolean renameStep) {
        JSONArray arr = new JSONArray();
        try {
        	for(int i=0 ;i < allassets.length;i++ ) {
        		String oldPath = allassets[i];
        		String newPath = getDestPath(srcPaths, destPaths, destPath, oldPath, renameStep);
                newPath = FilenameUtils.separatorsToUnix(newPath);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("oldPath", oldPath);
                    obj.put("newPath", newPath);
                    arr.put(obj);
                } catch (Exception e) {
                    log.error("Unable to send move event for paths " + oldPath + ":" + newPath);
                }
        	}
            if(arr.length() == 0)
        	    return;
        	Map<String,String> properties = new HashMap<String,String>();
			properties.put("path","/fmdita/operation/move");
            properties.put("MOVE_MAP", arr.toString());
            Event moveEvent = new Event("com/adobe/fmdita/postprocess/version/move",properties);
        	eventAdmin.sendEvent(moveEvent);
        	log.info("Move event sent with move mapping " + arr.toString());
		} catch (Exception e) {
			log.error("Unable to patch versions due to ",e.getMessage());
		}
    }
    
    public void fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep, boolean isForward, HashSet<String> processXML) throws Exception {
        // Delegates with a fresh error map that the caller never sees, and with isForTemplate
        // false.
        fixLinks(ref, srcPaths, destPaths, destPath, renameStep, isForward, processXML, new HashMap<>(), false);
    }

    public void fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep,
            boolean isForward, HashSet<String> processXML, boolean isForTemplate) throws Exception {
        // Same delegation, letting the caller choose isForTemplate; the error map is again
        // discarded.
        fixLinks(ref, srcPaths, destPaths, destPath, renameStep, isForward, processXML, new HashMap<>(), isForTemplate);
    }


    public boolean fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep, boolean isForward, HashSet<String> processXML,
            HashMap<String,String> errors) throws Exception {
            // Returns whether the file was patched, and records any failure message in the
            // caller's errors map.
            return fixLinks(ref, srcPaths, destPaths, destPath, renameStep, isForward, processXML, errors, false);
    }

    public boolean fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep, boolean isForward, HashSet<String> processXML,
            HashMap<String,String> errors, boolean isForTemplate) throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        // get the destination path
        // the reference is a forward reference or
        // is the path for the reference is being moved
        String refDest = ref;
        // ref is a file's path as known before the operation. If it lies under a source, refDest
        // is its new location, and that is the file actually opened and written.
        if(presentInPaths(ref, srcPaths)) {
            refDest = getDestPath(srcPaths, destPaths, destPath, ref, renameStep);
            refDest = FilenameUtils.separatorsToUnix(refDest);
        }
        String encoding;

        // Runs in its own service session, so this file's save does not depend on the caller's
        // session.
        try(ClosableState state = new ClosableState("fmdita-serviceuser", this.repository, null)) {
            // refDest is removed from processXML before patching and added back in the catch. So
            // only files that failed remain to be touched by fixPathLinksImpl.
            processXML.remove(refDest);
            Session session = state.getSession();
            // patch all the refs in this file
            Document doc = OpenXml.Open(UuidUtils.getPathFromUUID(refDest, session), this.repository);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // The document's input encoding is reused in fixAttr to URL-decode attribute values.
            encoding = doc.getInputEncoding();
            String expression = "//*[@href or @conref or @data or @conrefend]";
            NodeList nodelist = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
            // Each element with any of the four link attributes goes through fixAttr once per
            // attribute. An absent attribute reads as an empty string and is left alone.
            for (int i = 0; i < nodelist.getLength(); i++) {
                Element element = (Element) nodelist.item(i);
                // fix href
                fixAttr(ref, "href", srcPaths, destPaths, destPath, element, refDest, isForward, renameStep, encoding, isForTemplate, session);
                // fix data
                fixAttr(ref, "data", srcPaths, destPaths, destPath, element, refDest, isForward, renameStep, encoding, isForTemplate, session);
                // fix conref
                fixAttr(ref, "conref", srcPaths, destPaths, destPath, element, refDest, isForward, renameStep, encoding, isForTemplate, session);
                // fix conrefend
                fixAttr(ref, "conrefend", srcPaths, destPaths, destPath, element, refDest, isForward, renameStep, encoding, isForTemplate, session);
            }
            XMLSerializer serializer = new XMLSerializer();
            StringWriter stringOut = new StringWriter();
            serializer.setOutputCharStream(stringOut);
            OutputFormat format = new OutputFormat();
            // The output declares standalone="yes"; the serialized text is stored with one
            // trailing space, as in the touch step of fixPathLinksImpl.
            format.setStandalone(true);
            serializer.setOutputFormat(format);
            serializer.serialize(doc);
            session.getNode(UuidUtils.getPathFromUUID(refDest, session) + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data", stringOut.toString().concat(" "));
            Date now = new Date();
            session.getNode(UuidUtils.getPathFromUUID(refDest, session) + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified",df.format(now));
            session.save();
            return true;
        } catch (Exception e) {
            // Errors are keyed by ref, the old path, not by refDest.
            errors.put(ref,e.getMessage());
            // make it eligible for reattempts
            processXML.add(refDest);
            log.error("Link patching failed for " + ref, e.getMessage());
            return false;
        }
    }

    private void fixAttr(String ref, String attr, String[] srcPaths, String[] destPaths, String destPath,
                         Element element, String refDest, boolean isForward, boolean renameStep, String encoding, boolean isForTemplate, Session session) throws UnsupportedEncodingException {
        // Reads one link attribute, splits off any bookmark, and resolves the rest against ref,
        // the file's pre-move location. If the link is forward or points into a source, its target
        // is mapped to the new location when it lies under a source. The link is then made
        // relative to refDest's folder, URL-encoded, and written back with the bookmark. External
        // URLs are left unchanged.
        String href = element.getAttribute(attr);
        String destPathForRef = "";

        if(checkIfExternal(href)) {
            return;
        }
        href = URLDecoder.decode(href,encoding);
        String data = null;
        // a conref without a # does not point to an element
        // of another file, so there is nothing to patch.

        if(attr.equals("conref") || attr.equals("conrefend")){
            if(!href.contains("#")) {
				return;
			}
            data = MiscUtils.split(href,"#")[1];
            href = MiscUtils.split(href,"#")[0];
        }
        // href can have #abc/efg; the bookmark needs to be preserved
        else {
			if (((attr.equals("href") || attr.equals("data")))
					&& href.contains("#")) {
					data = MiscUtils.split(href, "#")[1];
					href = MiscUtils.split(href, "#")[0];
            }
        }

        // A fragment-only link such as "#id" is empty once split, so same-file links are left
        // unchanged.
        if (href.trim().length() == 0) {
            return;
        }
        
        href = PathUtils.getAbsolutePath(ref,href);
        destPathForRef = href;
        href = FilenameUtils.separatorsToUnix(href);
        // processing required if the link is a forward ref or
        // if it points into one of the source paths
        if(isForward || presentInPaths(href,srcPaths)) {
            if(presentInPaths(href,srcPaths)) {
                href = getDestPath(srcPaths, destPaths, destPath, href, renameStep);
                destPathForRef = href;
            }

            href = FilenameUtils.separatorsToUnix(href);
            // Relative to the folder of refDest, the file's new location. Example: a file moved
            // from "/d/a" to "/d/b" that links to "/d/s/x.dita" gets "../s/x.dita".
            href = PathUtils.getRelativePath(Text.getRelativeParent(refDest,1), href);
            href = FilenameUtils.separatorsToUnix(href);
            try {
              href = PathUtils.encodeUrl(href); 
            } catch (URIException e) {
                // If encoding fails, the unencoded relative path is still written.
                log.warn(String.format("Unable to encode %s", href), e);
            }
            
            if(data == null) {
                
                if(attr.equals("data")){
                    element.setAttribute("data", href);
                }
                else{
                    element.setAttribute("href", href);
                }
                
            } else {
                if(attr.equals("href")){
                    element.setAttribute("href", href + "#" + data) ;
                }
                else if(attr.equals("conref")){
                    // Only conref fragments can be replaced for template copies; destPathForRef is
                    // the link target after any mapping.
                    data = updateConrefIdForTopicsCreatedFromTemplates(isForTemplate, data, destPathForRef, session);
                    element.setAttribute("conref", href + "#" + data);
                }
                else if(attr.equals("data")){
                    element.setAttribute("data", href + "#" + data) ;
                }
                else if(attr.equals("conrefend")){
                    element.setAttribute("conrefend", href + "#" + data) ;
                }
                
            }

        }
    }

    public Document getDocumentFromRepo(String destPath, Session session) {
        // get the destination path information
        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, destPath);
        // A UUID-form destination is turned into a repository path before DomUtils reads it; the
        // result may be null, and the only caller checks for that.
        if (ref instanceof UuidReference) {
            destPath = UuidUtils.getPathFromUUID(destPath, session);
        }
        Document doc = DomUtils.getDocumentFromRepoPath(destPath, session, false);
        return doc;
    }

    public DomUtils getDomUtils() {
        // Each call returns a new DomUtils; getContainerIdForDestDocument goes through this
        // accessor.
        return new DomUtils();
    }

    public String getContainerIdForDestDocument(Document doc) {
        return getDomUtils().getContainerId(doc);
    }

    // Applies only when isForTemplate is set and a session is given. The first id of a conref
    // fragment is replaced with the container id of the destination document. Example: with
    // container id "t9", "old/p1" becomes "t9/p1" and "old" becomes "t9". A null document or a
    // blank container id keeps the fragment as it was.
    public String updateConrefIdForTopicsCreatedFromTemplates(boolean isForTemplate, String data, String destPath, Session session) {
        if (isForTemplate && session != null) {
            log.debug("updating conref  in destination {} since copied from template the id {}  needs to be updated", destPath, data);

            // get the destination path information
            Document doc = getDocumentFromRepo(destPath, session);
            if (doc != null) {
                String containerID = getContainerIdForDestDocument(doc);
                log.debug("parent container id for {} is ", destPath, containerID);

                if (data.contains("/")) {
                    // this is of the form id/id
                    // its a nested path
                    String updatedData = StringUtils.isNotBlank(containerID) ? containerID.concat(data.substring(data.indexOf("/"))) : data;
                    data = updatedData;
                    log.debug("for nested path the new id is updated to {} in the destination {}", data, destPath);
                } else {
                    // its a simple path of form id
                    data = StringUtils.isNotBlank(containerID) ? containerID : data;
                    log.debug("in a simple path the new id is updated to {} in the destination {}", data, destPath);
                }
            } else {
                log.info("the xml doc could not be returned for {} and keeping original data {}", destPath, data);
            }
        }
        return data;
    }

	public boolean presentInPaths(String path, String[] paths) {
		// Only the tested path loses a trailing '/'; the entries in paths are compared as given.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		for (int i = 0; i < paths.length; i++) {
			if (checkIfPresent(path, paths[i])) {
				return true;
			}
		}
		return false;
	}

    private boolean checkIfPresent(String path1, String path2) {
        // Needs a prefix match plus a path boundary. Example: "/a/b/c" against "/a/b" leaves "/c",
        // so true; "/a/bc" leaves "c", so false; equal paths leave "", so true.
        if(path1.startsWith(path2)) {
            String replacement = path1.replace(path2, "");
            if(replacement.isEmpty() || replacement.startsWith("/")) {
                return true;
            }
        }
        return false;
    }

    private String getSrcPath(String[] srcPaths,String[] destPaths, String destPath,String ref,boolean renameStep) {
        // Inverse of getDestPath's first branch. An exact destination match returns its source,
        // and a path beneath a destination returns the source plus the same relative part.
        // destPath and renameStep are not used. Example: destination "/d/docs0" for source
        // "/a/docs" maps "/d/docs0/t/x.dita" to "/a/docs/t/x.dita". Null means no destination
        // contains ref.
        if(destPaths != null) {
            for(int i=0;i<destPaths.length;i++ ) {
                if(ref.equals(destPaths[i])) {
                    return srcPaths[i];
                }
                else if(checkIfPresent(ref,destPaths[i])) {
                    String relPath = PathUtils.getRelativePath(destPaths[i], ref);
                    relPath = FilenameUtils.separatorsToUnix(relPath);
                    return FilenameUtils.concat(srcPaths[i], relPath);
                }
            }
        }
        return null;
    }

    /**
     * convert from src path to destination path
     * @param srcPaths src paths
     * @param destPaths destination paths
     * @param destPath the general destPath
     * @param srcPath srcpath for which we want to get the new path
     * @param renameStep boolean indicating if we are on the rename step
     * @return correct destination path
     */
	protected String getDestPath(String[] srcPaths, String[] destPaths,
			String destPath, String srcPath, boolean renameStep) {

		String matchedSrcPath = null;
		// With per-source destinations, the first source that equals or contains srcPath decides.
		// Example: sources ["/a/docs"], destinations ["/d/docs0"] map "/a/docs/t/x.dita" to
		// "/d/docs0/t/x.dita".
		if (destPaths != null) {
            for (int i = 0; i < srcPaths.length; i++) {
                if(srcPath.equals(srcPaths[i])) {
                    return FilenameUtils.separatorsToUnix(destPaths[i]);
                }
                if (checkIfPresent(srcPath, srcPaths[i])) {
                    // get the diff between ref and srcPaths[i]
                    String relPath = PathUtils.getRelativePath(srcPaths[i],
                            srcPath);
                    relPath = FilenameUtils.separatorsToUnix(relPath);
                    return FilenameUtils.separatorsToUnix(FilenameUtils.concat(
                            destPaths[i], relPath));
                }
            }
        }
		
		// Reached only when no per-source destination matched. A rename uses only the first
		// source, swapping its prefix for destPath. Example: source "/a/old" with destPath
		// "/a/new" maps "/a/old/x.dita" to "/a/new/x.dita".
		if (renameStep) {
			if (srcPaths[0].equals(srcPath)) {
				return destPath;
			}
			String relPath = PathUtils.getRelativePath(srcPaths[0], srcPath);
			relPath = FilenameUtils.separatorsToUnix(relPath);
			return FilenameUtils.concat(destPath, relPath);
		}
		
		for (int i = 0; i < srcPaths.length; i++) {
			if (srcPath.equals(srcPaths[i]) || checkIfPresent(srcPath, srcPaths[i])) {
				matchedSrcPath = srcPaths[i];
				break;
			}
		}
		if (matchedSrcPath == null) {
			return null;
		}

		// Relative to the source's parent, so the source's own name is kept under destPath.
		// Example: source "/a/docs" with destPath "/d" maps "/a/docs/x.dita" to "/d/docs/x.dita".
		// Null means no source contains srcPath.
		String relPath = PathUtils.getRelativePath(
				Text.getRelativeParent(matchedSrcPath, 1), srcPath);
		relPath = FilenameUtils.separatorsToUnix(relPath);
		String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(
				destPath, relPath));
		if (res.endsWith("/")) {
			res = res.substring(0, res.length()-1);
		}
		return res;
	}

    /**
     * get the reuse report metadata json for a folder
     * @param session
     * @param folderpath
     * @return
     */
    public String handleGetReuseReport(Session session, String folderpath) {
        // Builds reuse statistics for every .xml or .dita asset below the folder. Each topic's
        // incoming href and conref references are deduplicated. Existing ditamaps and topics that
        // do more than cross-link count as including it. Topics included by more than one referrer
        // go into topicList. Example: four topics with 3, 1, 2 and 0 includers give
        // reusedInstances (3-1)+(2-1)=3 and averageReuse 300/4, or "75%". Returns null on failure.
        Map<String, Object> metadata = new HashMap<>();
        List<Map<String, Object>> topicList = new ArrayList<>();
        String reference = null;
        String metadatajson = null;
        
        try {
            // the path is placed inside a bracketed name and cannot contain a closing bracket
            if (StringUtils.contains(folderpath, "]")) {
                throw new IllegalArgumentException("Invalid folder path " + folderpath);
            }
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // ISDESCENDANTNODE excludes the folder node itself; only asset names ending in .xml or
            // .dita match.
            String sqlStatement = "SELECT * FROM [dam:Asset] WHERE ISDESCENDANTNODE([" + folderpath + "]) AND (Name() LIKE '%.xml' OR Name() LIKE '%.dita')";
            javax.jcr.query.Query query = queryManager.createQuery(sqlStatement, Query.JCR_SQL2);
            QueryResult result = query.execute();
            NodeIterator nodeIter = result.getNodes();
            JSONObject responseObj = new JSONObject();
            int maxRef = 1;
            String maxusedTopic = new String();
            String maxusedTopicLink = new String();
            int totalTopics = 0;
            int reusedInstances = 0;
            int notIncludedTopic = 0;
            int includedTopics = 0;
            
            while(nodeIter.hasNext()) {
            	totalTopics++;
            	// Reset for every topic, so these counters hold per-topic values even though they
            	// are declared outside the loop.
            	notIncludedTopic = 0;
            	includedTopics = 0;
                Map<String, Object> topic = new HashMap<>();
                Node topicnode = nodeIter.nextNode();
                Node jcrNode = topicnode.getNode("jcr:content");
                Node payloadNode = topicnode.getNode("jcr:content/renditions/original/jcr:content");
                // Only the size is needed, so the binary is disposed right after reading it.
                Binary bin = payloadNode.getProperty("jcr:data").getBinary();
                long topic_size = bin.getSize();
                bin.dispose();
                String path = topicnode.getPath();
                List<Map<String, String>> topicReferences = new ArrayList<>();
                List<com.adobe.fmdita.postprocess.Reference> inrefs = ReferenceManagement.getInrefs(path, session);
                List<Value> conrefValues = new ArrayList<Value>();
                List<Value> values = new ArrayList<Value>();

                HrefAdapter hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
                ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
                hrefAdapter.adapt(inrefs, values);
                conrefAdapter.adapt(inrefs, conrefValues);

                // One set covers both loops, so a referrer that both links to and reuses the topic
                // is counted once.
                Set<String> refset = new HashSet<String>();

                for(Value value : values){
                    reference = value.toString();

                    if(refset.contains(reference)){
                        continue;
                    }
                    refset.add(reference);

                    if(reference.endsWith(".ditamap")){
                        Map<String, String> referencedDitamap = new HashMap<>();
                        if(session.nodeExists(reference)) {
                        	String ditamapPath = "/libs/fmdita/report/report.html" + reference;
                            referencedDitamap.put("title", FilenameUtils.getName(reference));
                            referencedDitamap.put("path", ditamapPath);
                            if(Environment.isUUID()) {
                            	referencedDitamap.put("uuid",UuidUtils.getUUID(reference,session));
                            	referencedDitamap.put("title",referencedDitamap.get("title") + "("+UuidUtils.getUUID(reference,session) + ")");
                            }
                            includedTopics++;
                            topicReferences.add(referencedDitamap);
                        }
                        continue;
                    }
                    Map<String, String> referencedTopic = new HashMap<>();
                    if(session.nodeExists(reference)) {
                        Node reftopic = session.getNode(reference);
                        Node topicJcrNode = reftopic.getNode("jcr:content");
                        // A referrer whose fmditaXrefs name this topic counts only as a cross-link
                        // and is not added to the includers.
                        if(isXref(topicJcrNode, topicnode)) {
                            notIncludedTopic++;
                            continue;
                        }
                        referencedTopic.put("title", reftopic.getNode("jcr:content").getProperty("fmditaTitle").getValue().getString());
                        referencedTopic.put("path", "/assetdetails.html" + reference);
                        includedTopics++;
                        if(Environment.isUUID()) {
                        	referencedTopic.put("uuid",UuidUtils.getUUID(reference,session));
                        	referencedTopic.put("title",referencedTopic.get("title") + "("+UuidUtils.getUUID(reference,session) + ")");
                        }

                        topicReferences.add(referencedTopic);
                    }
                }

                for(Value value : conrefValues){
                    // Conref targets lose their bookmark before the duplicate check, so several
                    // conrefs from one file count once.
                    reference = PathUtils.getURLWithoutBookmark(value.toString());

                    if(refset.contains(reference)) continue;
                    refset.add(reference);

                    if(reference.endsWith(".ditamap")){
                    	Map<String, String> referencedDitamap = new HashMap<>();
                    	if(session.nodeExists(reference)) {
                    		String ditamapPath = "/libs/fmdita/report/report.html" + reference;
                            referencedDitamap.put("title", FilenameUtils.getName(reference));
                            referencedDitamap.put("path", ditamapPath);
                            if(Environment.isUUID()) {
                            	referencedDitamap.put("uuid",UuidUtils.getUUID(reference,session));
                            	referencedDitamap.put("title",referencedDitamap.get("title") + "("+UuidUtils.getUUID(reference,session) + ")");
                            }
                            includedTopics++;
                            topicReferences.add(referencedDitamap);
                    	}
                        continue;
                    }
                    Map<String, String> referencedTopic = new HashMap<>();
                    if(session.nodeExists(reference)) {
                    	Node reftopic = session.getNode(reference);
                        Node topicJcrNode = reftopic.getNode("jcr:content");
                        if(isXref(topicJcrNode, topicnode)) {
                            notIncludedTopic++;
                            continue;
                        }
                        referencedTopic.put("title", MiscUtils.getTitle(reference,session));
                        referencedTopic.put("path", "/assetdetails.html" + reference);
                        includedTopics++;
                        if(Environment.isUUID()) {
                        	referencedTopic.put("uuid",UuidUtils.getUUID(reference,session));
                        	referencedTopic.put("title",referencedTopic.get("title") + "("+UuidUtils.getUUID(reference,session) + ")");
                        }
                        topicReferences.add(referencedTopic);
                    }
                }
                
                // maxRef starts at 1, so the most-used topic is set only by a topic with at least
                // two includers, and ties keep the earlier topic.
                int total_values = includedTopics;
                if(total_values > 1)
                	reusedInstances += (total_values - 1);

                if(total_values > maxRef){
                    maxRef = total_values;
                    maxusedTopic = MiscUtils.getTitle(jcrNode.getParent().getPath(),session);
                    maxusedTopicLink = "/assetdetails.html" + topicnode.getPath();
                }
                
                if(total_values > 1) {
		            topic.put("title", MiscUtils.getTitle(jcrNode.getParent().getPath(), session));
		            topic.put("size", topic_size);
		            topic.put("status", DocumentStateUtil.getDocState(topicnode.getPath(), session));
		            topic.put("timesused", Integer.toString(total_values - 1));
		            topic.put("referencedby", topicReferences);
		            topic.put("path", topicnode.getPath());
		            if(Environment.isUUID()) {
		            	topic.put("uuid", UuidUtils.getUUID(topicnode.getPath(), session));
		            }
		            topicList.add(topic);
                }
            }
            
            int averageReuse = 0;
            if(totalTopics > 0) {
            	// Integer division truncates the percentage; with no topics the average stays 0.
            	averageReuse = (reusedInstances*100)/totalTopics;
                
            }
            if(reusedInstances < 0) {
            	reusedInstances = 0;
            	averageReuse = 0;
            }
            String averageReuseStr = Integer.toString(averageReuse) + "%"; 
            metadata.put("topicList", topicList);
            metadata.put("maxusedTopic", maxusedTopic);
            metadata.put("maxusedTopicLink", maxusedTopicLink);
            metadata.put("reusedInstances", reusedInstances);
            metadata.put("totalTopics", totalTopics);
            metadata.put("averageReuse", averageReuseStr );
            
            Gson gson = new Gson();
            metadatajson = gson.toJson(metadata);

        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return metadatajson;
    }

    private Boolean isXref(Node topicJcrNode, Node topicnode) {
        // For each stored value, the first character is dropped and anything after a ".xml" or
        // ".dita" extension is cut before comparing with the topic's path. A missing fmditaXrefs
        // property throws, which is logged and read as false.
        try {
            Value[] xrefs = getValueArr(topicJcrNode.getProperty("fmditaXrefs"));
            for(Value xref: xrefs) {
                String xrefPath = xref.toString();
                if(xrefPath.contains(".xml")) {
                    xrefPath = xrefPath.substring(1, xrefPath.indexOf(".xml")+4);
                }
                if(xrefPath.contains(".dita")) {
                    xrefPath = xrefPath.substring(1, xrefPath.indexOf(".dita")+5);
                }

                if(xrefPath.equals(topicnode.getPath())) return true;
            }
            return false;
        } catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }
    }

    public JSONArray prepareforCSV(JSONArray jsonArray) {
        // Reshapes report rows for CSV. "path" is renamed to "file", and "referencedby" becomes
        // one string of referrer paths joined by ';'. append stores each of these as a one-element
        // JSON array. Each path is trimmed to start at "/content/dam/"; for example
        // "/assetdetails.html/content/dam/t.dita" becomes "/content/dam/t.dita". In UUID mode the
        // UUID is added in parentheses. On error the input array is returned, with any rows
        // already changed in place.
        JSONArray modifiedArray = new JSONArray();
        try {
            for(int i=0;i<jsonArray.length();i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String filepath = jsonObject.getString("path");
                jsonObject.remove("path");
                jsonObject.append("file", filepath);
                JSONArray temp = jsonObject.getJSONArray("referencedby");
                StringBuilder result = new StringBuilder();
                
                for(int j=0;j<temp.length();j++) {
                    JSONObject tempObj = temp.getJSONObject(j);
                    String referencePath = tempObj.getString("path");
                    referencePath = referencePath.substring(referencePath.indexOf("/content/dam/"));
                    if(Environment.isUUID()) {
                    	referencePath = referencePath + "(" + tempObj.getString("uuid") +")";
                    }
                    if(j!=0)
                        result.append(";");
                    result.append(referencePath);
                }
                jsonObject.remove("referencedby");
                jsonObject.append("referencedby", result);
                modifiedArray.put(jsonObject);
            } 
            return modifiedArray;
        } catch (Exception e) {
            log.error(e.getMessage());
            return jsonArray;
        }
    }
    
    public void fixReviewLinks(String[] srcPaths, String[] destPaths, String dest_path, boolean rename, PrintWriter writer) {
		// For each source and destination pair, decides from node existence what happened. A
		// missing source with an existing destination (flag 0) is treated as moved. Both existing
		// (flag 1) is treated as copied. A missing destination (flag -1) does nothing. Runs in its
		// own service session. Each asset is saved on its own, and a failed asset is rolled back
		// with refresh(false) without stopping the rest.
		try (ClosableState state = new ClosableState("fmdita-serviceuser", this.repository, null)) {
			Session session = state.getSession();
            for(int i=0;i< srcPaths.length;i++) {
            	String srcPath = srcPaths[i];
				String destPath = destPaths[i];
				int flag = 0;
				if (nodeExists(srcPath, session) && nodeExists(destPath, session)) {
					flag = 1;
				} else if (!nodeExists(srcPath, session) && nodeExists(destPath, session)) {
					flag = 0;
				} else {
					flag = -1;
				}
                // Moved assets: review workflows referencing the old path are rewritten. The
                // B-tree under /var/dxml/reviews/paths then lists them under the new path and an
                // empty list under the old one.
                if(flag == 0) {
                	
                	String itemdestPath = destPath;
                    if (itemdestPath.endsWith("/")) {
                        itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
                    }
                    if (filterItem(itemdestPath)) {
                        continue;
                    }
                    // get all assets
                    NodeIterator nodes = this.getAllAssetNodes(itemdestPath, session);
                    
                    // open the review BTree
                    BTree btree = new BTree(session.getNode("/var/dxml/reviews/paths"));
                    
                    while(nodes.hasNext()) {
                        try {
                            Node  node = nodes.nextNode();
                            if(node.getPath().contains("jcr:content")) {
                                continue;
                            }
                            //get the src path of the topic
                            String pathSrc = FilenameUtils.separatorsToUnix(getSrcPath(srcPaths, destPaths, dest_path, node.getPath(), rename));
                            // get all the workflows
                            String[] reviewWorkflows = NodeUtils.getReviewWorkflows(pathSrc,session);
                            // fix all the review workflows
                            JSONObject obj = new JSONObject();
                            JSONArray arr = new JSONArray();
							if (reviewWorkflows.length > 0 && writer != null) {
								writer.println(
										"Fixing review workflows for path "
												+ node.getParent().getPath());
								writer.flush();
							}

							for (String reviewWorkflow : reviewWorkflows) {
								try {
									arr.put(reviewWorkflow);
									fixReviewWorkflow(reviewWorkflow, pathSrc,
											node.getPath(), session);
								} catch (Exception e) {
									log.error(
											"Unable to fix review workflow path for link "
													+ destPath + " due to ",
											e.getMessage());
									session.refresh(false);
								}
                            }
							obj.put("reviewWorkflows", arr);

							// create a btree node if its not present
							String escapedPath = Text
									.escapeIllegalJcrChars(node.getPath());
							// The B-tree entry is created with "{}" when missing and then
							// overwritten with the workflow list.
							Node btreenode = btree
									.getBTreeNodeForKey(escapedPath);
							if (!btreenode.hasProperty(escapedPath)) {
								btree.addPropertyToNode(btreenode,
										escapedPath, session
												.getValueFactory()
												.createValue(
														new JSONObject("{}")
																.toString()));
							}

							javax.jcr.Property prop = btree
									.getProperty(escapedPath);
							prop.setValue(obj.toString());

                            // do the same for the source also
                            
                            escapedPath = Text.escapeIllegalJcrChars(pathSrc);
							btreenode = btree.getBTreeNodeForKey(escapedPath);
							if (!btreenode.hasProperty(escapedPath)) {
								btree.addPropertyToNode(btreenode,
										escapedPath, session
												.getValueFactory()
												.createValue(
														new JSONObject("{}")
																.toString()));
							}

							prop = btree.getProperty(escapedPath);
                            // The old path keeps an entry, but with an empty workflow list, so the
                            // workflows appear only under the new path.
                            obj.put("reviewWorkflows",new JSONArray("[]"));
                            prop.setValue(obj.toString());

                            MiscUtils.sessionSave(session, 5000, 0);
                            
                        } catch (Exception e) {
                        	session.refresh(false);
                            log.error("Move fix review error " + e.getMessage());
                        }
                    }
                	
                }
                else if(flag == 1) {
                	// Copied assets: every DITA copy loses its review and status properties,
                	// returns to its profile's start state, and loses all baselines.
                	String itemdestPath = destPath;
                    if (itemdestPath.endsWith("/")) {
                        itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
                    }
                    if (filterItem(itemdestPath)) {
                        continue;
                    }
                    // get all xmls
                    NodeIterator nodes = this.getAllAssetNodes(itemdestPath, session);
                    while(nodes.hasNext()) {
                        try {
                            Node  node = nodes.nextNode();
                            String xmlpath = node.getPath();
                            if(xmlpath.contains("jcr:content") || (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(xmlpath)))) {
                                continue;
                            }
                            // In JCR, setting a property to null removes it.
                            node.setProperty("reviewWorkflows",(Value)null);
                            node.setProperty("status",(Value)null);
                            //set docstate to start state
                            String docstate = "Draft";
                            try {
                                // If the profile cannot be read, the docstate stays "Draft".
                                Profile p = ProfileService.getProfileByPath(xmlpath,session);
                                docstate = p.start;
                                
                            } catch(RepositoryException e) {
                                log.warn("Using default document state Draft during  due to " + e.getMessage());
                            }
                            try {
                                 ProfileService.setdocstates(new String[] {xmlpath}, docstate, session, false);
                            } catch (RepositoryException e) {
                               log.error("Unable to set docstate to start profile state on path " + xmlpath, e.getMessage()); 
                            }
                            // docstate is also written directly on the metadata node, in addition
                            // to the setdocstates call above.
                            node.getNode("metadata").setProperty("docstate", docstate);
                            //remove all baselines;
                            if(node.getNode("metadata").hasNode("baselines")) {
                                node.getNode("metadata").getNode("baselines").remove();
                            }
                            //remove all baseline settings in named outputs
                            if(node.getNode("metadata").hasNode("namedoutputs")) {
                                // Named outputs keep their nodes, but baseline use is switched off
                                // and the baseline name cleared.
                                NodeIterator iter = node.getNode("metadata").getNode("namedoutputs").getNodes();
                                while(iter.hasNext()) {
                                    Node _n = iter.nextNode();
                                    if(_n.hasProperty("fmdita-useBaseline")) {
                                        _n.setProperty("fmdita-useBaseline", false);
                                    }
                                    if(_n.hasProperty("fmdita-baselineName")) {
                                        _n.setProperty("fmdita-baselineName","");
                                    }
                                }
                            }
                            MiscUtils.sessionSave(session, 5000, 0);
                        } catch (Exception e) {
                            session.refresh(false);
                            log.error("Copy fix review/baseline error " + e.getMessage());
                        }
                    }
                }
            }
		
        } catch(Exception e) {
        	log.error(e.getMessage());
        }
    }

	private boolean nodeExists(String path, Session session) {
		try {
			// Any exception, not only a missing path, is reported as "does not exist".
			session.getNode(path);
			return true;
		} catch (Exception e) {
			return false;
		}

	}
    
    // Edits two metadata nodes of a workflow instance: data/metaData and metaData. On each node,
    // if its ditamap property equals srcPath, the ditamap is replaced. Otherwise every occurrence
    // of srcPath in orgTopics is replaced. payloadJson is replaced on both nodes and versionJson
    // only on the first, all by plain string replacement. Saves at the end.
    private void fixReviewWorkflow(String reviewWorkflow,String srcPath, String destPath, Session session) throws Exception {

    	Node wfNode = session.getNode(reviewWorkflow);
    	String orgTopics;
    	Node node = wfNode.getNode("data/metaData");
    	int index = -1;
    	
    	orgTopics = node.getProperty("orgTopics").getString();
    	if(!node.hasProperty("ditamap") || !node.getProperty("ditamap").getString().equals(srcPath)) {
    		for(int i=0;i<MiscUtils.split(orgTopics,"\\|").length;i++) {
    			String orgTopic = MiscUtils.split(orgTopics,"\\|")[i];
                if(orgTopic.trim().length() == 0) continue;
    			if(orgTopic.equals(srcPath)) {
    				index = i;
    				break;
    			}
    		}
    		node.setProperty("orgTopics",orgTopics.replace(srcPath, destPath));
    	}
    	else {
    		node.setProperty("ditamap", destPath);
    	}
    	
    	String payload = node.getProperty("payloadJson").getString();
        String verPayload = node.getProperty("versionJson").getString();
        
    	node.setProperty("payloadJson", payload.replace(srcPath, destPath));
    	node.setProperty("versionJson", verPayload.replace(srcPath, destPath));
    	// get the metaData
    	node = wfNode.getNode("metaData");

        orgTopics = node.getProperty("orgTopics").getString();
        // The position found on the first node is discarded; only the position in this node's
        // orgTopics selects the event below.
        index = -1;
        if(!node.hasProperty("ditamap") || !node.getProperty("ditamap").getString().equals(srcPath)) {
            for(int i=0;i<MiscUtils.split(orgTopics,"\\|").length;i++) {
                String orgTopic = MiscUtils.split(orgTopics,"\\|")[i];
                if(orgTopic.trim().length() == 0)
                    continue;
                if(orgTopic.equals(srcPath)) {
                    index = i;
                    break;
                }
            }
            node.setProperty("orgTopics",orgTopics.replace(srcPath, destPath));
        }
        else {
            node.setProperty("ditamap", destPath);
        }

        payload = node.getProperty("payloadJson").getString();
        node.setProperty("payloadJson", payload.replace(srcPath, destPath));
    	// The event is chosen by the position of srcPath among the orgTopics entries; blank
    	// entries are skipped but still counted. Example: entries "/a/x.dita" and "/a/y.dita" with
    	// srcPath "/a/y.dita" give index 1, so events/1 gets the new topicPath.
    	if(index != -1) {
    		// patch the events object
    		node = node.getNode("events").getNode(Integer.toString(index));
    		node.setProperty("topicPath", destPath);
    	}
    	
		session.save();
    }

    /**
     * add guid labels to ref objects
     * this method would manipulate responseMap object
     * This method would require the caller paths to have the guids already updated if fixes were involved
     * The output of this function would be stored in the uuid field
     * @param responseMap
     * @param session
     */
    public void addGuidLabelsToRefs(HashMap<String, Object> responseMap, Session session) {
        // Does nothing outside UUID mode. Otherwise both "backwardRefs" and "forwardRefs" must be
        // present as lists of maps with a "path", as getLinks produces; each map gains a "uuid"
        // entry.
        if(!Environment.isUUID()) {
            return;
        }

        List<HashMap<String, Object>> brefs =
                (List<HashMap<String, Object>>) responseMap.get("backwardRefs");
        for(HashMap<String, Object> backwardRefObj : brefs) {
            backwardRefObj.put("uuid", UuidUtils.getUUID((String)backwardRefObj.get("path"), session));
        }

        List<HashMap<String, Object>> frefs =
                (List<HashMap<String, Object>>) responseMap.get("forwardRefs");
        for(HashMap<String, Object> forwardRefObj : frefs) {
            forwardRefObj.put("uuid", UuidUtils.getUUID((String)forwardRefObj.get("path"), session));
        }
    }

    // bindings for the fields in this class

    /**
     * bind the resolver factory to the resolverFactory variable
     * @param resolverFactory factory object which we want to bind
     */
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Set by SCR when the service becomes available; BatchMoveThread reads it when it opens
        // its resolver.
        this.resolverFactory = resolverFactory;
    }

    /**
     * unbind the resolver factory from the current context
     * @param factory factory object
     */
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        // The field is cleared only if it still holds the instance being removed, so a late unbind
        // of a replaced service does not wipe the newer binding. The unbind methods that follow
        // use the same rule.
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    /**
     * bind repository
     * @param repository object implementing SlingRepository
     */
    protected void bindRepository(SlingRepository repository) {
        // fixLinks and fixReviewLinks open their ClosableState sessions from whatever repository
        // is bound at call time.
        this.repository = repository;
    }

    /**
     * unbind repository
     * @param repository the implementer of sling repository
     */
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    /**
     * bind event admin object
     * @param eventAdmin the eventadmin object
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        // patchVersions and BatchMoveThread read this field when they send, so the instance bound
        // at that moment receives the events.
        this.eventAdmin = eventAdmin;
    }

    /**
     * Handle the event when a EventAdmin service is unregistered.
     * @param admin EventAdmin service reference
     */
    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    
    protected void bindWfService(WorkflowService wfService) {
        this.wfService = wfService;
    }
    
    protected void unbindWfService(WorkflowService service) {
        if (this.wfService == service) {
            this.wfService = null;
        }
    }
    
    protected void bindSessionUtils(SessionUtils sessionUtils) {
        // fixUuidLinks uses this on each call, before it adapts the resolver to a session.
        this.sessionUtils = sessionUtils;
    }
    
    protected void unbindSessionUtils(SessionUtils utils) {
        if (this.sessionUtils == utils) {
            this.sessionUtils = null;
        }
    }

    protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
        // fixUuidLinks triggers the update workflow through this handler after saving each copied
        // file.
        this.reProcessAssetHandler = reProcessAssetHandler;
    }
    
    protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
        if (this.reProcessAssetHandler == handler) {
            this.reProcessAssetHandler = null;
        }
    }
    
    protected void bindCheckoutService(AssetCheckoutService checkoutService) {
        // BatchMoveThread reaches this through the enclosing instance when it checks in
        // checked-out assets during a move.
        this.checkoutService = checkoutService;
    }
    
    protected void unbindCheckoutService(AssetCheckoutService service) {
        if (this.checkoutService == service) {
            this.checkoutService = null;
        }
    }
}
