package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Status;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * A file created from a template (its docId update marked pending) still carries the template's
 * root id. The root gets an id of its own, the file's uuid, and the references of the document to
 * itself that go through the old id are rewritten; the update is then marked completed.
 */
public class CORDocIdModifier extends CORDefaultPostProcess {

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Node jcrContent = pojo.session.getNode(pojo.path).getNode("jcr:content");
        if (NodeUtils.getDocIdUpdateStatus(jcrContent) == Status.PENDING) {
            Element root = pojo.doc.getDocumentElement();
            String oldId = root.getAttribute("id");
            String newId = pojo.uuid.getResourcePath();
            // Without an old id there is nothing to rewrite, and an equal one is already done;
            // both still mark the update completed below.
            if (!StringUtils.isBlank(oldId) && !oldId.equals(newId)) {
                log.debug("Changing the root id of {} from {} to {}", pojo.path, oldId, newId);
                root.setAttribute("id", newId);
                new DOMQueryTraverser().traverse(pojo.doc, pojo.path, new DOMConverter(selfReferences(pojo.path, oldId, newId)));
            }
            // Marked completed even when nothing changed, so a later run does not revisit the root
            // id.
            NodeUtils.completeDocIdUpdate(jcrContent);
        }
        super.execute(pojo);
    }

    /**
     * Rewrites the references of the document to itself through the old id: those written with the
     * file's uuid (and extension) and those written as a bare fragment ("#id/elem").
     */
    private static ReferenceVisitor<Reference> selfReferences(String path, String oldId, String newId) {
        // Matches self references written as the file's uuid with its extension.
        SelfReferenceConvertor withUuid = new SelfReferenceConvertor(UuidUtils.appendExt(newId, path), oldId, newId);
        SelfReferenceConvertor bare = new SelfReferenceConvertor("", oldId, newId);
        return new ReferenceVisitor<Reference>() {
            @Override
            public Reference visit(PathReference ref) {
                // A reference with a file part is kept as it is; only a bare fragment names the
                // document itself.
                if (!ref.extractNonHash().isEmpty()) {
                    return ref;
                }
                return new UuidReference(ref.getSource(), ref.toString()).accept(bare);
            }

            @Override
            public Reference visit(UuidReference ref) {
                return ref.accept(withUuid);
            }
        };
    }
}
