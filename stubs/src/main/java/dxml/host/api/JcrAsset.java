// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;

import com.adobe.granite.asset.api.AssetException;
import com.day.cq.dam.api.Revision;

/**
 * An asset: a dam:Asset node with jcr:content (dam:AssetContent) holding metadata and renditions;
 * each rendition is an nt:file under jcr:content/renditions, the file itself is "original".
 */
public class JcrAsset implements com.day.cq.dam.api.Asset, com.adobe.granite.asset.api.Asset {

    private final Resource resource;
    private boolean batchMode;

    JcrAsset(Resource resource) {
        this.resource = resource;
    }

    /** The asset of a resource, or null when it is not a dam:Asset node. */
    static JcrAsset of(Resource resource) {
        Node node = resource == null ? null : resource.adaptTo(Node.class);
        try {
            return (node != null && node.isNodeType("dam:Asset")) ? new JcrAsset(resource) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    Node getNode() {
        return resource.adaptTo(Node.class);
    }

    @Override
    public String getMimeType() {
        try {
            Node node = getNode();
            String original = "jcr:content/renditions/original/jcr:content";
            if (node.hasNode(original) && node.getNode(original).hasProperty("jcr:mimeType")) {
                return node.getNode(original).getProperty("jcr:mimeType").getString();
            }
            if (node.hasProperty("jcr:content/metadata/dc:format")) {
                return node.getProperty("jcr:content/metadata/dc:format").getString();
            }
        } catch (RepositoryException e) {
            return null;
        }
        return null;
    }

    @Override
    public long getLastModified() {
        try {
            Node node = getNode();
            if (node.hasProperty("jcr:content/jcr:lastModified")) {
                return node.getProperty("jcr:content/jcr:lastModified").getDate().getTimeInMillis();
            }
            if (node.hasProperty("jcr:content/renditions/original/jcr:content/jcr:lastModified")) {
                return node.getProperty("jcr:content/renditions/original/jcr:content/jcr:lastModified").getDate().getTimeInMillis();
            }
        } catch (RepositoryException e) {
            return 0;
        }
        return 0;
    }

    /** Writes the rendition and, unless in batch mode, saves. */
    @Override
    public void addRendition(String name, InputStream is, String mimeType) {
        try {
            writeRendition(getNode(), name, is, mimeType);
            if (!batchMode) {
                getNode().getSession().save();
            }
        } catch (RepositoryException e) {
            throw new AssetException("Could not add rendition " + name + " to " + resource.getPath(), e);
        }
    }

    /** Writes the rendition (mime type from "rendition.mime"); not saved. */
    @Override
    public void setRendition(String name, InputStream is, Map<String, Object> map) {
        // Only the rendition.mime entry of the map is read; the host's Granite asset API also uses
        // this map to choose a rendition handler, which has no counterpart here.
        Object mime = map == null ? null : map.get("rendition.mime");
        try {
            writeRendition(getNode(), name, is, mime == null ? null : mime.toString());
        } catch (RepositoryException e) {
            throw new AssetException("Could not set rendition " + name + " of " + resource.getPath(), e);
        }
    }

    @Override
    public boolean isBatchMode() {
        return batchMode;
    }

    @Override
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    @Override
    public Revision createRevision(String label, String comment) throws Exception {
        return Revisions.create(getNode(), label, comment);
    }

    @Override
    public Collection<Revision> getRevisions(Calendar cal) throws Exception {
        return new ArrayList<Revision>(Revisions.list(getNode(), cal));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <AdapterType> AdapterType adaptTo(Class<AdapterType> type) {
        if (type == Node.class) {
            return (AdapterType) getNode();
        } else if (type == Resource.class) {
            return (AdapterType) resource;
        } else if (type.isInstance(this)) {
            return (AdapterType) this;
        }
        return resource.adaptTo(type);
    }

    /** Makes jcr:content, its metadata and renditions folder where missing. */
    static Node ensureContent(Node asset) throws RepositoryException {
        Node content = asset.hasNode("jcr:content") ? asset.getNode("jcr:content") : asset.addNode("jcr:content", "dam:AssetContent");
        if (!content.hasNode("metadata")) {
            content.addNode("metadata", "nt:unstructured");
        }
        if (!content.hasNode("renditions")) {
            content.addNode("renditions", "nt:folder");
        }
        return content;
    }

    /** Writes jcr:content/renditions/{name} as an nt:file with the stream's bytes. */
    static void writeRendition(Node asset, String name, InputStream is, String mimeType) throws RepositoryException {
        Session session = asset.getSession();
        Node content = ensureContent(asset);
        Node renditions = content.getNode("renditions");
        Node file = renditions.hasNode(name) ? renditions.getNode(name) : renditions.addNode(name, "nt:file");
        Node data = file.hasNode("jcr:content") ? file.getNode("jcr:content") : file.addNode("jcr:content", "nt:resource");
        Binary binary = session.getValueFactory().createBinary(is);
        data.setProperty("jcr:data", binary);
        data.setProperty("jcr:mimeType", mimeType == null ? "application/octet-stream" : mimeType);
        Calendar now = Calendar.getInstance();
        data.setProperty("jcr:lastModified", now);
        content.setProperty("jcr:lastModified", now);
        if ("original".equals(name)) { // as the host's DAM does: the original's SHA-1 (hex) in the metadata
            try (InputStream in = binary.getStream()) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(in.readAllBytes());
                content.getNode("metadata").setProperty("dam:sha1", String.format("%040x", new BigInteger(1, sha1.digest())));
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new RepositoryException("Cannot read the original of " + asset.getPath(), e);
            }
        }
    }
}
