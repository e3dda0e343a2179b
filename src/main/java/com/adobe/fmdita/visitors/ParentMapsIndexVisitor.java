/*
 * Updates the guidesParentMaps list of map UUIDs for each path passed to visit, by adding,
 * removing or conditionally adding the constructor's UUID set. The list is read from the node's
 * jcr:content. When the path has no node, it comes from a property found or created by UUID
 * through ReferenceManagement. It is then rewritten as a deduplicated set. Successful visits are
 * counted and the session is saved every hundredth one, so changes after the last multiple of 100
 * stay unsaved until the caller saves.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.dita.replace.ParentMapsIndexReader;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentMapsIndexVisitor implements Visitor {

    /**
     * ADD unions the given UUIDs into the list, REMOVE subtracts them, and ADD_IF_PRESENT adds
     * only those that the path's resolved back-references lead to.
     */
    public enum Operation {
        ADD,
        REMOVE,
        ADD_IF_PRESENT
    }

    private static final Integer BATCH_SIZE = 100;

    /**
     * Stored as passed in, not copied; ADD_IF_PRESENT copies it before narrowing, so the set
     * itself is never changed here.
     */
    private final Set<String> parentMapUuids;
    /**
     * Count of visits that completed without an exception; it drives the batched save and is
     * returned by getObj.
     */
    private int index;
    private final Operation operation;
    private final ParentMapsIndexReader parentMapsIndexReader;

    /**
     * @param parentMapUuids      map uuids that the visitor will use in the {@link #visit(String, Session)} method
     *                            depending on the specified operation.
     * @param operation           operation used in the {@link #visit(String, Session)} method.
     * @param parentMapsIndexReader to add references from guides parent maps property
     */
    public ParentMapsIndexVisitor(Set<String> parentMapUuids, Operation operation,
                                  ParentMapsIndexReader parentMapsIndexReader) {
        this.parentMapUuids = parentMapUuids;
        this.operation = operation;
        this.parentMapsIndexReader = parentMapsIndexReader;
        this.index = 0;
    }

    private static final Logger logger = LoggerFactory.getLogger(ParentMapsIndexVisitor.class);

    @Override
    public void visit(String path, Session session) {
        try {
            Set<String> parentMaps = new HashSet<>();
            Property property;
            if (!session.nodeExists(path)) {
                property = getOrCreateParentMapsPropertyFromBTree(path, session);
            } else {
                Node node = session.getNode(path);
                Node jcrContentNode = node.getNode("jcr:content");
                if (jcrContentNode.hasProperty("guidesParentMaps")) {
                    property = jcrContentNode.getProperty("guidesParentMaps");
                } else {
                    // Creating the property as an empty value array keeps it multi-valued,
                    // matching the array written back by setValue below.
                    property = jcrContentNode.setProperty("guidesParentMaps", new Value[0]);
                }
            }

            // Loading into a HashSet drops duplicate UUIDs, and the rewritten order follows the
            // set rather than the stored order.
            Value[] values = property.getValues();
            for (Value value : values) {
                parentMaps.add(value.getString());
            }

            switch (operation) {
                case ADD: {
                    parentMaps.addAll(parentMapUuids);
                    break;
                }
                case REMOVE: {
                    parentMaps.removeAll(parentMapUuids);
                    break;
                }
                case ADD_IF_PRESENT: {
                    // check if back-refs are present in the specified parentMapUuids. if they are present then add them
                    // else not.
                    Set<Reference> backRefs = parentMapsIndexReader.getResolvedBackRefs(path, session);
                    // Collects every UUID the back-references point to: each back-reference's
                    // parent references plus its own resource UUID. For example, with
                    // parentMapUuids {A, B} and one back-reference from map M whose parents are
                    // {A}, the present set is {A, M} and only A is added.
                    Set<String> parentMapsPresent = backRefs.stream().flatMap(backRef -> {
                        Set<String> parentReferences =
                                parentMapsIndexReader.getParentReferences(backRef, session);
                        String backRefPath = UuidUtils.getUUID(backRef.getResourcePath(), session);
                        parentReferences.add(backRefPath);
                        return parentReferences.stream();
                    }).collect(Collectors.toSet());

                    Set<String> parentMapsToAdd = new HashSet<>(parentMapUuids);
                    parentMapsToAdd.retainAll(parentMapsPresent);
                    parentMaps.addAll(parentMapsToAdd);
                    break;
                }
            }
            Value[] resultValues = convertToValues(parentMaps, session);
            property.setValue(resultValues);

            // An exception above skips this increment, so failed visits neither count nor trigger
            // a save. With 250 successful visits, saves happen after the 100th and 200th.
            index++;
            if (index % BATCH_SIZE == 0) {
                session.save();
            }
        } catch (RepositoryException | UnsupportedEncodingException e) {
            logger.warn("Failed to visit path", e);
        }
    }

    /**
     * Gets or creates the parent maps property for a path that is not accessible as a node,
     * looking it up by the path's UUID.
     * @param path  path of the node
     * @param session current session
     * @return the parent maps property
     */
    @VisibleForTesting
    Property getOrCreateParentMapsPropertyFromBTree(String path, Session session)
            throws RepositoryException {
        String uuid = UuidUtils.getUUID(path, session);
        return ReferenceManagement.getOrCreateParentMapsPropertyFromBTree(uuid, session);
    }

    /**
     * Builds one JCR value per string in the set's iteration order; an empty set gives an empty
     * array.
     */
    private Value[] convertToValues(Set<String> parentMaps, Session session) throws RepositoryException {
        Value[] values = new Value[parentMaps.size()];
        int i = 0;
        for (String parentMap : parentMaps) {
            values[i] = JcrUtil.createValue(parentMap, session);
            i++;
        }
        return values;
    }

    @Override
    public String getName() {
        return "IndexVisitor";
    }

    @Override
    public String getJSON() {
        return null;
    }

    @Override
    public Integer getObj() {
        return index;
    }
}
