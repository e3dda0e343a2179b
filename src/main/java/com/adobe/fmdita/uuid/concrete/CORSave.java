/*
 * Records the outcome of post-processing on the asset's jcr:content node. It stores or clears the
 * XML errors and writes an fmPostProcessedAt marker of five pipe-separated fields: lastModified,
 * identifier, created, create stage and modify stage. Only the stage field that matches
 * pojo.source is replaced, so the other one carries over from the previous marker. It then saves
 * the session and passes the pojo to the inherited execute.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.PostProcessTasks;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import java.time.ZonedDateTime;

import javax.jcr.Node;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;

public class CORSave extends CORDefaultPostProcess {
    /**
     * Used as the create field when the old marker is malformed, and when a create pass ends with
     * no errors and no next step.
     */
    public static String CREATE_COMPLETE = "13";
    public static String MODIFY_COMPLETE = "5";

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Node node = pojo.session.getNode(pojo.path);
        Node jcrContent = node.getNode("jcr:content");
        String jcrCreatedAt = node.getProperty("jcr:created").getString();

        // update xml errors
        if (StringUtils.isBlank(pojo.errors)) {
            // The Value cast picks the overload where null removes the property, so a clean run
            // leaves no stale errors behind.
            jcrContent.setProperty("fmErrors", (Value) null);
        } else {
            jcrContent.setProperty("fmErrors", pojo.errors);
        }

        // update pp jcr date
        String lastModified = pojo.session.getNode(pojo.path + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:lastModified").getString();
        String fmPostProcessedAt = lastModified + "|" +  node.getIdentifier();
        fmPostProcessedAt += "|" + jcrCreatedAt;

        // update stage bit
        String stagebit = String.valueOf(pojo.stage);

        String create_bit = "0";
        String modify_bit = "0";

        // read old value
        if (jcrContent.hasProperty("fmPostProcessedAt")) {
            String[] splits = jcrContent.getProperty("fmPostProcessedAt").getString().split("\\|");
            // For a well-formed old marker such as "L|I|C|13|2", splits[3] is "13" and splits[4]
            // is "2". Any other field count resets both fields.
            if (splits.length != 5) {
                // unexpected format, treat create as complete (13)
                create_bit = CREATE_COMPLETE;
                modify_bit = "0";
            } else {
                create_bit = splits[3];
                modify_bit = splits[4];
            }
        }
        // Example: source 1 with stage 4 and old fields "13|2" gives "13|4". Source 0 with errors
        // and stage 4 gives "4|2". Any other source value keeps both old values.
        if (pojo.source == 0) {
            // create processing is complete when there are no errors and no further step
            if (StringUtils.isBlank(pojo.errors) && next == null) {
                stagebit = CREATE_COMPLETE;
            }
            create_bit = stagebit;
        } else if (pojo.source == 1) {
            modify_bit = stagebit;
        }
        fmPostProcessedAt += "|" + create_bit;
        fmPostProcessedAt += "|" + modify_bit;

        log.debug("Setting {} as {}", "fmPostProcessedAt", fmPostProcessedAt);
        jcrContent.setProperty("fmPostProcessedAt", fmPostProcessedAt);
        new PostProcessTasks().setMapsUpdated(pojo.path, pojo.session, ZonedDateTime.now());
        // The property writes above stay pending until this save, and super.execute runs only if
        // the save succeeds.
        pojo.session.save();
        super.execute(pojo);
    }
}
