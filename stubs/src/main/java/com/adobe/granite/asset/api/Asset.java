// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.asset.api;

import java.io.InputStream;
import java.util.Map;

import org.apache.sling.api.adapter.Adaptable;

/** An asset of the Granite asset API. */
public interface Asset extends Adaptable {

    void setRendition(String name, InputStream is, Map<String, Object> map);
}
