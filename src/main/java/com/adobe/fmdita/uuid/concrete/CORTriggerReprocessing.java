/*
 * In the cloud environment, starts asset reprocessing for pojo.path through the
 * ReProcessAssetHandler singleton. Elsewhere it does nothing. In both cases the pojo then goes on
 * to the inherited execute.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

public class CORTriggerReprocessing extends CORDefaultPostProcess {
    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {

        if (Environment.isCLOUD()) {
            log.info("[POSTPROCESSING] Reprocessing assets only in cloud for payload : {}", pojo.path);
            ReProcessAssetHandler.getInstance().startReprocessHandler(pojo.session, pojo.path);
        }


        super.execute(pojo);
    }
}
