// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.i18n;

import javax.servlet.http.HttpServletRequest;

/** Translates UI texts for a request; the stand-in has no dictionaries, so a text is its own translation. */
public class I18n {

    /**
     * The request is ignored; the real I18n takes its locale and resource bundle from it.
     */
    public I18n(HttpServletRequest request) {
    }

    public String get(String text) {
        return text;
    }
}
