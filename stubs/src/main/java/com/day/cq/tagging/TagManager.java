// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.tagging;

import org.apache.sling.api.resource.Resource;

/** Resolves, lists and creates tags, and gives the tags set on a resource. */
public interface TagManager {

    Tag resolve(String tagID);

    Tag[] getTags(Resource resource);

    Tag[] getNamespaces();

    Tag createTag(String tagID, String title, String description, boolean autoSave);
}
