package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORSave;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives the status from what the post-processing chain (CORSave) writes on the asset's
 * jcr:content: fmPostProcessedAt = "renditionLastModified|identifier|created|createStage|modifyStage"
 * and fmErrors. The content counts as processed when the record was written for this node (its
 * identifier and created date); create stage 13 marks the end of the chain.
 */
@Component
@Service(PostProcessStatusService.class)
public class PostProcessStatusServiceImpl implements PostProcessStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(PostProcessStatusServiceImpl.class);

    @Override
    public List<PostProcessStatusDTO> getProcessStatusDTOList(JSONArray filePaths, Session session) {
        List<PostProcessStatusDTO> list = new ArrayList<>();
        // One entry per input path, in order, even when reading a path fails.
        for (int i = 0; i < filePaths.length(); i++) {
            String path = filePaths.getString(i);
            try {
                list.add(getStatus(path, session));
            } catch (RepositoryException e) {
                LOG.warn("Unable to read post processing status of {}", path, e);
                // A repository error is reported as NOT_FOUND so the result stays aligned with the
                // input.
                list.add(new PostProcessStatusDTO(path, PostProcessStatusDTO.NOT_FOUND, null));
            }
        }
        return list;
    }

    private PostProcessStatusDTO getStatus(String path, Session session) throws RepositoryException {
        // nodeExists is checked first, so a missing path gives NOT_FOUND rather than an exception.
        if (!session.nodeExists(path) || !session.getNode(path).hasNode("jcr:content")) {
            return new PostProcessStatusDTO(path, PostProcessStatusDTO.NOT_FOUND, null);
        }
        Node asset = session.getNode(path);
        Node content = asset.getNode("jcr:content");
        // Like PostProcess, a record not written for this very node (none, a copy's, a recreated
        // node's) is not yet processed.
        if (!UuidUtils.checkIfPostProcessAfterCreateInSync(asset)) {
            return new PostProcessStatusDTO(path, PostProcessStatusDTO.PENDING, null);
        }
        // Index 3 of the split record is createStage.
        String[] marker = content.getProperty("fmPostProcessedAt").getString().split("\\|");
        String errors = content.hasProperty("fmErrors") ? content.getProperty("fmErrors").getString() : null;
        // Errors are checked before the stage, so a file with errors is FAILED even at the final
        // stage. A blank fmErrors counts as no errors.
        if (StringUtils.isNotBlank(errors)) {
            return new PostProcessStatusDTO(path, PostProcessStatusDTO.FAILED, errors);
        }
        if (CORSave.CREATE_COMPLETE.equals(marker[3])) {
            return new PostProcessStatusDTO(path, PostProcessStatusDTO.COMPLETED, null);
        }
        return new PostProcessStatusDTO(path, PostProcessStatusDTO.IN_PROGRESS, null);
    }
}
