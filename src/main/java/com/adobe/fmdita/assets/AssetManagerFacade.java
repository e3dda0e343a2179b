package com.adobe.fmdita.assets;

import com.adobe.granite.asset.api.AssetException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facade providing access to common AEM asset manager functions.
 */
public class AssetManagerFacade {
    /**
     * Wraps the cq.dam AssetManager, falling back to the Granite one and direct resource handling
     * when the cq.dam manager cannot be adapted.
     */
    private static final Logger log = LoggerFactory.getLogger(AssetManagerFacade.class);

    private final AssetManager assetManager;
    private final com.adobe.granite.asset.api.AssetManager graniteAssetManager;
    private final ResourceResolver resolver;

    /**
     * Either manager may be null if the resolver cannot adapt to it; createAsset checks both
     * before use.
     */
    public AssetManagerFacade(ResourceResolver resolver) {
        this.resolver = resolver;
        this.assetManager = resolver.adaptTo(AssetManager.class);
        this.graniteAssetManager = resolver.adaptTo(com.adobe.granite.asset.api.AssetManager.class);
    }

    /**
     * Create or update a DAM asset at a given path with a given stream and mime type
     *
     * @param path         the path to create or update the asset at
     * @param is           the input stream to use for the asset's rendition
     * @param mimeType     the mime type of the asset
     * @param doSave       if the create or update should be immediately persisted
     * @return             the created/updated asset. null if unsuccessful in locating or creating an asset.
     */
    public Asset createAsset(String path,
                             InputStream is,
                             String mimeType,
                             boolean doSave) {
        log.info("createAsset: attempting to create asset at {}...", path);
        // Blank or null paths return null before any repository access, so no session is touched.
        if (StringUtils.isBlank(path)) {
            log.info("createAsset: path is null hence returning null");
            return null;
        }

        // When the cq.dam manager is present it does all the work, including the save, and the
        // fallback below never runs.
        if (this.assetManager != null) {
            log.info("cqDam AssetManager is not null. Using the cqDam resource to create asset at {}", path);
            return this.assetManager.createAsset(path, is, mimeType, doSave);
        }

        // Fallback path: an existing resource is updated in place, a missing one is created
        // through the Granite manager.
        Resource resource = this.resolver.getResource(path);
        Session session = this.resolver.adaptTo(Session.class);
        Asset asset = null;

        if (resource != null) {
            asset = resource.adaptTo(Asset.class);

            com.adobe.granite.asset.api.Asset graniteAsset = resource.adaptTo(com.adobe.granite.asset.api.Asset.class);
            if (graniteAsset != null) {
                log.info("GraniteAsset: converted existing resource at path {} into granite asset", path);
            }

            if (asset != null) {
                log.info("cqDamAsset: converted existing resource at path {} into cq.dam asset", path);
            }

            // Batch mode is switched on only around the rendition write and then put back to its
            // previous value, so the caller's batch setting is left as it was.
            if (is != null && asset != null) {
                // update existing resource
                log.info("Updating stream into existing resource using cq.dam for {}", path);
                boolean oldBatchMode = asset.isBatchMode();
                asset.setBatchMode(true);
                asset.addRendition("original", is, mimeType);
                asset.setBatchMode(oldBatchMode);
            }

            // The Granite write is used only when the resource does not adapt to the cq.dam type,
            // so the stream is consumed by a single write.
            if (is != null && asset == null && graniteAsset != null) {
                log.info("Updating stream into existing resource using graniteAsset for {}", path);
                setRendition(is, mimeType, graniteAsset);
            }

        } else {
            log.info("createAsset: asset [{}] doesn't exist yet, creating...", path);
            // create a new resource
            try {
                // If the Granite manager is also missing, nothing is created and asset stays null,
                // yet the save below still runs.
                if (this.graniteAssetManager != null) {
                    log.info("GraniteAssetManager is not null. Creating resources now");
                    com.adobe.granite.asset.api.Asset graniteAssetNew = this.graniteAssetManager.createAsset(path);

                    if (is != null) {
                        setRendition(is, mimeType, graniteAssetNew);
                        graniteAssetNew.adaptTo(Node.class).getNode("jcr:content/metadata").addMixin("cq:Taggable");
                    }

                    // The returned asset may be null if the new Granite asset cannot adapt to the
                    // cq.dam type.
                    asset = graniteAssetNew.adaptTo(Asset.class);
                }
            } catch (RepositoryException e) {
                log.warn("Error: createAsset - repository exception while creating asset [{}]: ", path, e);
                return null;
            } catch (AssetException e) {
                log.warn("Error: createAsset - asset error while creating asset [{}]: ", path, e);
                return null;
            }
        }

        // On a failed save, pending changes are discarded with refresh(false) so the session is
        // not left holding half-written state; the asset is still returned.
        if (doSave) {
            try {
                session.save();
            } catch (RepositoryException e) {
                log.warn("Error: Failed to save asset {}", path, e);
                try {
                    session.refresh(false);
                } catch (RepositoryException re) {
                    log.warn("Error: ", re);
                }
            }
        }
        return asset;
    }

    /**
     * Always writes the "original" rendition, replacing any existing one, with the mime type
     * passed through the rendition map.
     */
    public void setRendition(InputStream is, String mimeType, com.adobe.granite.asset.api.Asset graniteAsset) {
        Map<String, Object> rhMap = new HashMap<>();
        rhMap.put("rendition.mime", mimeType);
        graniteAsset.setRendition("original", is, rhMap);
    }


}
