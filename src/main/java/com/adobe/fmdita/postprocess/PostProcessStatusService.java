package com.adobe.fmdita.postprocess;

import java.util.List;

import javax.jcr.Session;

import org.json.JSONArray;

/**
 * Reads the post-processing status of files.
 */
public interface PostProcessStatusService {

    /**
     * One status per path of filePaths (strings), in the same order, read with the given session.
     */
    List<PostProcessStatusDTO> getProcessStatusDTOList(JSONArray filePaths, Session session);
}
