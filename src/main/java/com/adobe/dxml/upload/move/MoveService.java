/*
 * Moves each listed node into a target folder, one at a time, under a name that NodeUtils makes
 * unique there. It records whether each name had to change. Moves that finish before a later file
 * throws are not undone.
 */
package com.adobe.dxml.upload.move;

import com.adobe.dxml.upload.filename.dto.FileNameDto;
import com.adobe.dxml.upload.move.dto.FileMoveDto;
import com.adobe.fmdita.common.NodeUtils;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(MoveService.class)
@Properties({@Property(name = "service.description", value = "Move files"),
    @Property(name = "service.vendor", value = "Adobe")})
public class MoveService {

    private static final Logger log = LoggerFactory.getLogger(MoveService.class);

    public FileMoveDto moveFiles(String target, String[] files, ResourceResolver resolver) throws RepositoryException {
        FileMoveDto fileMoveDto = new FileMoveDto();
        String originalName;
        String newName;

        Session session = resolver.adaptTo(Session.class);
        for (String file : files) {
            // Checked on each pass, so an empty files array returns an empty result without ever
            // checking the target.
            if (!session.nodeExists(target)) {
                throw new PathNotFoundException("Invalid target folder for move request");
            }
            if (!session.nodeExists(file)) {
                throw new PathNotFoundException(file + " not present for moving");
            }
            Node node = session.getNode(file);
            Node targetNode = session.getNode(target);
            originalName = node.getName();
            newName = NodeUtils.getUniqueNodeNameWithExtension(targetNode, originalName);
            log.debug("Moving {} to {} with name {}", file, target, newName);
            move(target, session, node, newName);
            // A file whose name was kept is recorded by name only; a renamed one is recorded as an
            // old and new name pair.
            if (!originalName.equals(newName)) {
                fileMoveDto.addMovedWithNameChangeFile(new FileNameDto(originalName, newName));
            } else {
                fileMoveDto.addMovedFiles(originalName);
            }
        }
        return fileMoveDto;

    }

    void move(String target, Session session, Node node, String newName) throws RepositoryException {
        // Workspace.move acts on persisted content at once, without a session save, and the
        // destination is built as the target, a slash and the new name.
        session.getWorkspace().move(node.getPath(), target + "/" + newName);
    }
}
