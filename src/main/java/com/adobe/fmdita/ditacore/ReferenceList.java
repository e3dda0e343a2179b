package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;

/**
 * The targets of the references met while walking documents, gathered per reference type as
 * repository paths without their fragment.
 */
public class ReferenceList {

    private final Map<Reference.ReferenceType, List<String>> targets = new EnumMap<>(Reference.ReferenceType.class);

    /**
     * Adds the targets of references read from the document at pathBase: relative values resolve
     * against its folder, absolute ones (resolved keys) stay; web URLs and keys that did not
     * resolve are left out, and a target already listed for its type is not added again.
     */
    public void populateTargetLists(List<Reference> references, Node pathBase) {
        for (Reference reference : references) {
            if (reference.isKeyBased() && !reference.isResolved()) {
                continue;
            }
            String value = PathUtils.getURLWithoutBookmark(reference.getValue());
            if (value == null || value.isEmpty() || PathUtils.isWebUrl(value)) {
                continue;
            }
            value = PathUtils.decodeIfInternal(value, "UTF-8");
            String target = PathUtils.isAbsolutePath(value) ? value : PathUtils.getResolvedRelativePath(pathBase, value);
            if (target == null) {
                continue;
            }
            List<String> list = targets.computeIfAbsent(reference.getType(), type -> new ArrayList<>());
            if (!list.contains(target)) {
                list.add(target);
            }
        }
    }

    /**
     * The targets gathered for the reference type, in the order they were met.
     */
    public List<String> getTargets(Reference.ReferenceType type) {
        return targets.getOrDefault(type, Collections.emptyList());
    }
}
