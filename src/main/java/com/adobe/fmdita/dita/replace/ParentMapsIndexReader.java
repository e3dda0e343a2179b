/*
 * Reads the parent-map values recorded for a resource and resolves a resource's incoming
 * references into path references. Parent maps come from the guidesParentMaps property on the
 * node's jcr:content. When the reference has no node, they come instead from
 * getParentMapsPropertyFromBTree, keyed by the resource's UUID. Incoming references come from
 * ReferenceManagement and are reduced to distinct target paths.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.adapters.DitaCoreReferenceAdapter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        immediate = true
)
@Service(ParentMapsIndexReader.class)
@Properties({ @Property(name = "service.description", value = {"Service to read parent maps field which is indexed and used for searches."}),
                @Property(name="service.vendor",value="Adobe") })
public class ParentMapsIndexReader {

    // Set on activation and read through getInstance, which returns null until the component has
    // been activated. A later activation replaces it.
    private static ParentMapsIndexReader instance = null;

    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        instance = this;
    }

    public static ParentMapsIndexReader getInstance() {
        return instance;
    }

    private final Logger log = LoggerFactory.getLogger(this.getClass());


    // Never returns null. Every exception is logged at debug and swallowed, so the caller gets
    // whatever was collected before the failure. A node without jcr:content throws at once and so
    // yields an empty set.
    public Set<String> getParentReferences(Reference parentMap, Session session) {
        Set<String> parentMaps = new HashSet<>();
        javax.jcr.Property property = null;
        try {
            Node node = parentMap.getNode(session);
            if (node != null) {
                Node jcrContentNode = node.getNode("jcr:content");
                if (jcrContentNode.hasProperty("guidesParentMaps")) {
                    property = jcrContentNode.getProperty("guidesParentMaps");
                }
            } else {
                // No node stands behind the reference, so its path is derived through
                // PathConverter and the property is looked up by that path's UUID instead.
                PathConverter pathConverter = PathConverter.getinstance(session);
                String path = parentMap.accept(pathConverter).getResourcePath();
                property = getParentMapsPropertyFromBTree(path, session);
            }
            if (property != null) {
                // Under JCR, getValues throws on a single-valued property, which the catch turns
                // into an empty result. Duplicate values collapse in the set.
                Value[] values = property.getValues();
                for (Value value : values) {
                    parentMaps.add(value.getString());
                }
            }
        } catch (Exception e) {
            log.debug("Exception while retrieving index", e);
        }
        return parentMaps;
    }

    // Collects the distinct targets named by a resource's incoming references. HREF and DATA
    // values are URL-decoded, so "a%20b.dita" becomes "a b.dita". CONREF values keep only the part
    // before "#": "c.dita#t/e" gives "c.dita", and a same-file "#t/e" is skipped. Null references,
    // null values and other types are ignored.
    public Set<Reference> getResolvedBackRefs(String path, Session session) throws UnsupportedEncodingException {
        List<com.adobe.fmdita.postprocess.Reference> backReferences = getInrefs(path, session);
        List<com.adobe.fmdita.ditacore.Reference> listRefs = new DitaCoreReferenceAdapter().adapt(backReferences);

        Set<String> res = new HashSet<>();
        for (com.adobe.fmdita.ditacore.Reference reference: listRefs) {
            if (reference == null) {
                continue;
            }
            String value = reference.getValue();
            com.adobe.fmdita.ditacore.Reference.ReferenceType type = reference.getType();
            if (value != null) {
                if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF) {
                    String hrefValue = URLDecoder.decode(value,"UTF-8");
                    res.add(hrefValue);
                } else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.DATA) {
                    String dataValue = URLDecoder.decode(value,"UTF-8");
                    res.add(dataValue);
                } else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF) {
                    String conrefPath = StringUtils.substringBefore(value, "#");
                    if (!conrefPath.isEmpty()) {
                        res.add(conrefPath);
                    }
                }
            }
        }
        // Duplicates were already merged in res, so each target yields exactly one PathReference
        // anchored at path.
        return res.stream().map(href -> new PathReference(path, href)).collect(Collectors.toSet());
    }

    // Package-visible wrapper around the static ReferenceManagement.getInrefs call, marked for
    // test access.
    @VisibleForTesting
    List<com.adobe.fmdita.postprocess.Reference> getInrefs(String path, Session session) {
        return ReferenceManagement.getInrefs(path, session);
    }

    // Resolves the path to its UUID first, because the lookup is keyed by UUID.
    @VisibleForTesting
    javax.jcr.Property getParentMapsPropertyFromBTree(String path, Session session) throws RepositoryException {
        String uuid = UuidUtils.getUUID(path, session);
        return ReferenceManagement.getParentMapsPropertyFromBTree(uuid, session);
    }

}
