// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.wcm.api;

/** A page operation failure. */
public class WCMException extends Exception {

    public WCMException(String message) {
        super(message);
    }

    public WCMException(String message, Throwable cause) {
        super(message, cause);
    }
}
