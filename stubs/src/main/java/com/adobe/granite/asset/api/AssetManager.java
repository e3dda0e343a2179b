// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.asset.api;

/** Creates assets (Granite asset API). */
public interface AssetManager {

    Asset createAsset(String path);
}
