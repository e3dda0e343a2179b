// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.license;

import org.osgi.framework.Version;

/** The product information of the host: its version. */
public class ProductInfo {

    private final Version version;

    public ProductInfo(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
