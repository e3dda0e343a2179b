package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.docstateutil.DocumentStateConstants;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.RepositoryException;

/**
 * Gives a file that has no document state yet the start state of the states profile covering its
 * path, Draft when there is none. A state already set is kept.
 */
public class CORDocstate extends CORDefaultPostProcess {

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        // Only a file with no state is touched, so rerunning the chain never resets a state
        // already set.
        if (DocumentStateUtil.getDocState(pojo.path, pojo.session) == null) {
            String docstate = DocumentStateConstants.DRAFT;
            try {
                Profile profile = ProfileService.getProfileByPath(pojo.path, pojo.session);
                if (profile != null) {
                    docstate = profile.start;
                }
            } catch (RepositoryException e) {
                // A failed profile lookup does not stop the chain; the file still gets Draft.
                log.warn("Using default document state {} for {} due to {}", docstate, pojo.path, e.getMessage());
            }
            ProfileService.setdocstates(new String[]{pojo.path}, docstate, pojo.session, false);
        }
        super.execute(pojo);
    }
}
