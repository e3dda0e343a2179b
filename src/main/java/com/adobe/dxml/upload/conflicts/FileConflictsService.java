/*
 * Classifies each uploaded file name against what already exists in the repository. For each name
 * it builds the target path. When Environment.isUUID() is set and an existing node there lacks a
 * UUID, it first re-runs import post-processing on that node, then asks ReferenceFactory for a
 * reference to the path. If that is a UuidReference, nodes found by UUID lookup are reported as
 * UUID conflicts and the name check is skipped. Otherwise, or when the lookup finds nothing, a
 * node the reference resolves to is a name conflict, and a missing node makes the file
 * non-conflicted.
 */
package com.adobe.dxml.upload.conflicts;

import com.adobe.dxml.upload.conflicts.dto.ConflictType;
import com.adobe.dxml.upload.conflicts.dto.ConflictedFileDto;
import com.adobe.dxml.upload.conflicts.dto.FileImportDetailsDto;
import com.adobe.dxml.upload.conflicts.dto.NonConflictedFileDto;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.io.InputStream;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FileConflictsService.class)
@Properties(value = {
        @Property(name = "service.description", value = "Upload conflicts finder"),
        @Property(name = "service.vendor", value = "Example Vendor")
})
public class FileConflictsService {
    private static final Logger log = LoggerFactory.getLogger(FileConflictsService.class);

    public FileImportDetailsDto findConflicts(String folder, String[] files, ResourceResolver resolver) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);
        FileImportDetailsDto fileImportDetails = new FileImportDetailsDto();

        // Each name adds entries to the same result, so one name can yield several conflicts when
        // several nodes match its UUID.
        for (String file : files) {
            // Plain concatenation: folder "/content/dam/docs" and file "a.dita" give
            // "/content/dam/docs/a.dita".
            String uploadPath = folder + "/" + file;
            Node existingNode = null;
            if(session.nodeExists(uploadPath)) {
                existingNode = session.getNode(uploadPath);
            }

            // This step runs before the reference is built, so the lookups below see the node as
            // post-processing left it.
            if(existingNode != null && Environment.isUUID() && ImportServletUtils.getInstance().isNodeWithNoUuid(existingNode)) {
                log.debug("node with path {} does not have postprocessing", uploadPath);
                ImportServletUtils.getInstance().addVersionableMixin(existingNode, session);
                triggerPostProcessing(resolver, file, uploadPath, existingNode);
            }

            log.debug("node with path {} is either missing or is already post processed", uploadPath);
            Reference reference = ReferenceFactory.getInstance().getReference(null, uploadPath);

            if(reference instanceof UuidReference) {
                // For a UuidReference, the resource path is the key passed to the UUID query.
                String filename = reference.getResourcePath();
                List<Node> nodes = queryNodesWithFmUuidProperty(session, filename);

                for(Node node : nodes) {
                    // isMovable is true when the existing node sits in another folder: a node at
                    // /content/x/a.dita has parent /content/x, which differs from the upload
                    // folder /content/dam/docs.
                    ConflictedFileDto conflictedFile = ConflictedFileDto.builder()
                            .name(file)
                            .uuid(UuidUtils.getUUIDFromNode(node))
                            .existingFilePath(node.getPath())
                            .existingFileName(node.getName())
                            .containingFolder(node.getParent().getPath())
                            .conflictType(ConflictType.UUID_CONFLICT)
                            .isMovable(!(node.getParent().getPath()).equals(folder))
                            .build();
                    fileImportDetails.addConflictedFile(conflictedFile);
                }

                // Skipping the name check means a file reported with a UUID conflict is never also
                // reported as a name conflict.
                if(!nodes.isEmpty()) {
                    continue;
                }
            }

            //for all other conditions treat as a name based conflict
            Node node = reference.getNode(session);

            // Reached for non-UUID references and for UUID references whose lookup returned
            // nothing; a null node means nothing exists where the reference points.
            if(node != null) {
                ConflictedFileDto conflictedFile = ConflictedFileDto.builder()
                        .name(file)
                        .uuid(UuidUtils.getUUIDFromNode(node))
                        .existingFilePath(node.getPath())
                        .existingFileName(node.getName())
                        .containingFolder(node.getParent().getPath())
                        .conflictType(ConflictType.NAME_CONFLICT)
                        .isMovable(!(node.getParent().getPath()).equals(folder))
                        .build();

                fileImportDetails.addConflictedFile(conflictedFile);
            } else {
                // Non-conflicted entries keep the requested name and the path the file would be
                // written to.
                NonConflictedFileDto nonConflictedFile = new NonConflictedFileDto(file, uploadPath);
                fileImportDetails.addNonConflictedFile(nonConflictedFile);
            }
        }

        return fileImportDetails;
    }

    // Delegates to UuidUtils with the session's workspace query manager; the caller treats an
    // empty list as no UUID conflict.
    List<Node> queryNodesWithFmUuidProperty(Session session, String filename) throws RepositoryException {
        List<Node> nodes = UuidUtils.lookupByUUID(filename, session.getWorkspace().getQueryManager());
        return nodes;
    }

    private void triggerPostProcessing(ResourceResolver resolver, String file, String uploadPath, Node existingNode) {
        String mimeType = "";
        // Only DITA extensions get an XML MIME type, and other files keep the initial value;
        // getExtension takes the text after the last dot, so "b.ditamap" gives "ditamap".
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(file))) {
            mimeType = "application/xml";
        }
        try {
            InputStream is = new JcrInputStreamReader(existingNode).read();
            ImportServlet.create(uploadPath, null, is, mimeType, resolver, false);
        } catch (Exception e) {
            log.warn("Error in post processing the uploaded file");
        }
    }
}
