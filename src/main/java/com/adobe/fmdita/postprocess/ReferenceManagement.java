/*
 * Builds outgoing and incoming reference lists for a repository path and holds static settings
 * shared by every caller. getRefs turns the path into a uuid-based reference and wraps it in a
 * JcrResource backed by a ReferenceCache. It passes that resource's forward and backward links
 * through collect, which resolves each link URI back to a path. getOutRefs and getInrefs wrap
 * getRefs and return null on failure, and getOutRefs can fall back to parsing the document.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.util.Text;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceManagement {
  private static final Logger log = LoggerFactory.getLogger(ReferenceManagement.class.getName());

  public enum RefType {
    OUTREF,
    INREF
  }

  public static final String VALIDATE_EVENT = "com/adobe/fmdita/postprocess/validate";
  //event admin
  public static EventAdmin eventAdmin = null;
  public static boolean isEnabled = false;
  /**
   * When true, getOutRefs parses the document itself if no References could be obtained; otherwise
   * it returns null.
   */
  public static boolean PARSE_IF_NO_REFERENCE = false;
  public static boolean VALIDATE_EVENT_FLAG = false;
  public static boolean VERSION_CREATION = true;

  public static boolean DAM_UPDATE_ASSET = true;
  public static boolean PP_TIMESTAMP = true;

  /**
   * Falls back to the unconverted reference's string form when the PathConverter visit returns
   * null.
   */
  private static String resolveURItoPath(com.adobe.fmdita.uuid.Reference uriRef, PathConverter pc) {
    com.adobe.fmdita.uuid.Reference cref = uriRef.accept(pc);
    if (cref != null) {
      return cref.toString();
    }
    return uriRef.toString();
  }

  /**
   * Produces one Reference per link in input order; keyref and conkeyref are copied as they are,
   * while href, data and conref are converted to paths.
   */
  private static List<Reference> collect(List<DitaLink> links, PathConverter pc) {
    List<Reference> refs = new ArrayList<Reference>();

    for (DitaLink link : links) {
      Reference ref = new Reference();
      ref._class = link._class;

      ref.keyref = link.keyref;
      ref.conkeyref = link.conkeyref;

      if(link.href != null) {
        ref.href = resolveURItoPath(link.href, pc);
      }
      if(link.data != null) {
        ref.data = resolveURItoPath(link.data, pc);
      }
      // A peer path is recorded only when the link carries an href.
      if(link.href != null && "peer".equalsIgnoreCase(link.getScope())) {
        // The peer value is the href's resource path taken directly, not the converted string
        // stored in href.
        ref.setPeerRef(link.href.getResourcePath());
      }
      if (link.conref != null) {
        ref.conref = resolveURItoPath(link.conref, pc);
      }
      refs.add(ref);
    }

    return refs;
  }

  public static References getRefs(String path, Session session) {
    try {
      References refs = new References(path);

      PathConverter pc = PathConverter.getinstance(session);
      UuidConverter uc = UuidConverter.getinstance(session);
      // If the uuid conversion returns null, the JcrResource is created with a null second
      // argument.
      com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path).accept(uc);

      JcrResource res = new JcrResource(path, ref == null ? null : ref.getResourcePath());
      res.setRds(new ReferenceCache(session));

      List<Reference> links = collect(res.getForwardReferences(), pc);
      refs.outrefs = links.toArray(new Reference[links.size()]);

      links = collect(res.getBackwardReferences(), pc);
      refs.inrefs = links.toArray(new Reference[links.size()]);
      return refs;
    } catch (Exception e) {
      log.warn("Unable to get references for path " + path + " due to ", e);
      // Any exception yields null, which getOutRefs and getInrefs treat as having no references.
      return null;
    }
  }

  public static List<Reference> getOutRefs(String path, Session session, ProfileCache cache) {
    return getOutRefs( null,  path, session, cache, true);
  }

  /**
   * With flag true, r is ignored and references are fetched through getRefs; with flag false, r is
   * used as given, so a null r reaches the null handling below.
   */
  public static List<Reference> getOutRefs(References r, String path, Session session, ProfileCache cache,  boolean flag) {
    try {
      String ext = FilenameUtils.getExtension(path);
      // Paths whose extension is not in the DITA extension set get null without any lookup.
      if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(ext)) {
        return null;
      }
      References refs = null;
      if (flag)
          refs = getRefs( path,  session);
        else
          refs = r;
      if (refs == null) {
        if (!PARSE_IF_NO_REFERENCE) {
          log.info("Dynamic outrefs is false. Returning null for outrefs of path " + path);
          return null;
        } else {
          log.info("Refs for path {} is null. Trying to fetch outrefs by parsing ", path);
          DitaDoc doc = new DitaDoc(session.getNode(path), cache);
          return doc.getOutRefs();
        }

      }

      // Arrays.asList gives a fixed-size list backed by the outrefs array.
      return Arrays.asList(refs.outrefs);
    } catch (Exception e) {
      log.error("Unable to fetch outrefs for " + path + " due to ", e);
      return null;
    }
  }

  public static List<Reference> getInrefs(String path, Session session) {
    try {
      References refs = getRefs(path, session);

      if(refs == null) {
        // Throwing sends a null from getRefs into the catch below, which logs it and returns null.
        throw new Exception("getRefs returned null");
      }

      return Arrays.asList(refs.inrefs);
    } catch (Exception e) {
      log.error("Unable to fetch inrefs for " + path + " due to " + e.getMessage());
      return null;
    }
  }

  /**
   * Splits a conref at the first '#'.
   *
   * @param conref e.g. examples/flowers.xml#flowerid(2)/latin
   * @return
   * {target=>examples/flowers.xml, data=>flowerid(2)/latin}
   * or null if the conref has no '#'
   */
  public static Map<String, String> processConref(String conref) {
    // Only the first '#' splits: a.xml#b#c gives target a.xml and data b#c, and a.xml# gives empty
    // data.
    int idx = conref.indexOf("#");
    if (idx == -1) {
      return null;
    }

    Map<String, String> res = new HashMap<String, String>();

    res.put("target", conref.substring(0, idx));
    res.put("data", conref.substring(idx + 1));

    return res;
  }

  public static String fixKey(String key) {
    // Slashes become underscores first, then the remaining JCR-illegal characters are escaped; for
    // example a/b becomes a_b.
    return Text.escapeIllegalJcrChars(key.replaceAll("/", "_"));
  }

  //event admin
  public static void setEventAdmin(EventAdmin admin) {
    eventAdmin = admin;
  }

  /**
   * Every setter writes a static field, so the change applies to all callers in the process.
   */
  public static void setIsEnabled(boolean flag) {
    isEnabled = flag;
  }

  public static void setParseIfNoReference(boolean flag) {
    PARSE_IF_NO_REFERENCE = flag;
  }

  public static void setValidateEvents(boolean flag) {
    VALIDATE_EVENT_FLAG = flag;
  }

  public static void setDAMUpdateAsset(boolean b) {
    DAM_UPDATE_ASSET = b;
  }

  public static void setVersionCreation(boolean b) {
    VERSION_CREATION = b;
  }

  public static boolean getVersionCreation() {
    return VERSION_CREATION;
  }

  public static void setPostprocessTimestamp(boolean b) {
    PP_TIMESTAMP = b;
  }

  public static Property getParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException {
    // Parent-map entries live in a BTree rooted at a fixed repository path and keyed by uuid.
    BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps", session);
    return btree.getProperty(uuid);
  }

  /**
   * This function will return the parent maps property for the uuid of a topic and will create an empty one
   * when it does not exist yet.
   *
   */
  public static Property getOrCreateParentMapsPropertyFromBTree(String uuid, Session session) throws RepositoryException {
    BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps", session);
    try {
      return btree.getProperty(uuid);
    } catch (Exception e) {
      btree.addProperty(uuid, new Value[0]);
      return btree.getProperty(uuid);
    }
  }


}
