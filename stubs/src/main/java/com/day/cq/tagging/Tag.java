// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.tagging;

import java.util.Iterator;
import java.util.Locale;

/** A tag: a cq:Tag node under /content/cq:tags. */
public interface Tag {

    String getTagID();

    String getPath();

    String getTitlePath();

    String getTitlePath(Locale locale);

    String getLocalizedTitle(Locale locale);

    Iterator<Tag> listChildren();
}
