// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

import com.adobe.granite.asset.api.AssetException;
import com.day.cq.commons.jcr.JcrUtil;

/** Creates assets (dam:Asset nodes, missing parent folders as nt:folder) for one resource resolver. */
public class JcrAssetManager implements com.day.cq.dam.api.AssetManager, com.adobe.granite.asset.api.AssetManager {

    private final ResourceResolver resolver;

    JcrAssetManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    /** Creates the asset, or updates the original rendition of the one at path; saves when doSave. */
    @Override
    public com.day.cq.dam.api.Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
        try {
            Session session = resolver.adaptTo(Session.class);
            Node asset = session.nodeExists(path) ? session.getNode(path) : newAsset(session, path);
            JcrAsset.ensureContent(asset);
            if (is != null) {
                JcrAsset.writeRendition(asset, "original", is, mimeType);
            }
            if (doSave) {
                session.save();
            }
            return JcrAsset.of(resolver.getResource(path));
        } catch (RepositoryException e) {
            throw new AssetException("Could not create asset " + path, e);
        }
    }

    /** Creates a new asset (not saved); fails when something exists at path. */
    @Override
    public com.adobe.granite.asset.api.Asset createAsset(String path) {
        try {
            Session session = resolver.adaptTo(Session.class);
            if (session.nodeExists(path)) {
                throw new AssetException("Asset already exists at " + path, null);
            }
            newAsset(session, path);
            return JcrAsset.of(resolver.getResource(path));
        } catch (RepositoryException e) {
            throw new AssetException("Could not create asset " + path, e);
        }
    }

    private static Node newAsset(Session session, String path) throws RepositoryException {
        Node asset = JcrUtil.createPath(path, "sling:OrderedFolder", "dam:Asset", session, false);
        // as the host's DAM does: an asset is referenceable, its identifier stays when it moves
        asset.addMixin("mix:referenceable");
        JcrAsset.ensureContent(asset);
        return asset;
    }
}
