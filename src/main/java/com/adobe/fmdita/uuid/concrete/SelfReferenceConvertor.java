/*
 * Rewrites UUID references that point back into the source document so that a bookmark using the
 * old document id uses the new one instead. Path references, and references to any other file, are
 * returned unchanged.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

/**
 * This class is to be used to convert self Reference from oldDitaDocId to new DitaDocId
 */

public class SelfReferenceConvertor implements ReferenceVisitor<Reference> {

	String sourceUuid;
	String oldDocId;
	String newDocId;

	public SelfReferenceConvertor(String sourceUuid, String oldDocId, String newDocId) {
		this.sourceUuid = sourceUuid;
		this.oldDocId = oldDocId;
		this.newDocId = newDocId;
	}

	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	@Override
	public Reference visit(UuidReference ref) {
		String filePath = ref.extractNonHash();
		if (!filePath.equals(sourceUuid)) {
			return ref;
		}
		// Reference points to the source document itself
		String bookmark = ref.extractHash();
		if (bookmark == null) {
			return ref;
		}
		// Only the first segment of the bookmark is compared: with oldDocId "old" and newDocId
		// "new", the bookmark "old/sec1" becomes "new/sec1".
		if (bookmark.contains("/")) {
			String oldId = bookmark.substring(0, bookmark.indexOf("/"));

			if (oldId.equals(oldDocId)) {
				String updatedBookMark = newDocId + bookmark.substring(bookmark.indexOf("/"));
				return new UuidReference(ref.getSource(), UuidUtils.appendHash(filePath, updatedBookMark));
			}
		} else if (bookmark.equals(oldDocId)) {
			return new UuidReference(ref.getSource(), UuidUtils.appendHash(filePath, newDocId));
		}

		return ref;
	}
}
