// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.api;

import java.io.InputStream;

/** Creates DAM assets. */
public interface AssetManager {

    Asset createAsset(String path, InputStream is, String mimeType, boolean doSave);
}
