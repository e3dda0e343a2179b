// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.asset.api;

/** Asset operation failure (unchecked, as callers catch it beside checked exceptions). */
public class AssetException extends RuntimeException {

    public AssetException(String message, Throwable cause) {
        super(message, cause);
    }
}
