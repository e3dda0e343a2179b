/*
 * Post-processing step that seeds a DITA map or bookmap with output presets when its metadata has
 * no namedoutputs node yet. It then passes the context on to the next step. getPresetsJsonPath
 * picks the presets file, falling back from the map's folder profile to the global profile to the
 * default file. Nothing is added when no file exists or the reader returns null.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.output.DefaultOutputPresets;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.google.gson.Gson;

import javax.jcr.Node;
import javax.jcr.Session;

import org.json.JSONArray;

/**
 * Gives a map that has no output presets yet the default presets: those of the presets.json of the
 * folder profile covering the map, else of the global profile, else /var/dxml/config/presets.json.
 * Each entry is a serialized Preset and becomes a node under jcr:content/metadata/namedoutputs.
 */
public class CORAddOutputPresets extends CORDefaultPostProcess {

    private static final String FOLDERPROFILES = "/var/dxml/folderprofiles/";
    private static final String GLOBAL_PROFILE = "global-profile";
    private static final String PRESETS_JSON = "/presets.json";

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Session session = pojo.session;
        if (FileUtils.isDitamapOrBookmapExtension(pojo.path)) {
            Node metadata = session.getNode(pojo.path).getNode("jcr:content/metadata");
            // An existing namedoutputs node, even an empty one, skips the lookup, so later runs
            // leave existing presets alone.
            String presetsPath = metadata.hasNode("namedoutputs") ? null : getPresetsJsonPath(pojo.path, session);
            if (presetsPath != null) {
                JSONArray presets = DefaultOutputPresets.readDefaultPresetsJson(session, presetsPath);
                if (presets != null) {
                    // The node is created only once a presets array is in hand. A missing file
                    // therefore leaves no empty namedoutputs node that would block seeding on a
                    // later run.
                    Node namedOutputs = metadata.addNode("namedoutputs", "nt:unstructured");
                    Gson gson = new Gson();
                    for (int i = 0; i < presets.length(); i++) {
                        Preset preset = gson.fromJson(presets.getJSONObject(i).toString(), Preset.class);
                        // Each preset becomes a child named by its outputName; e.g. a preset named
                        // pdf gives namedoutputs/pdf.
                        Node outputNode = namedOutputs.addNode(preset.outputName, "nt:unstructured");
                        // When saveToNode returns false, the node just added for that preset is
                        // removed again.
                        if (!preset.saveToNode(outputNode)) {
                            outputNode.remove();
                        }
                    }
                    log.debug("Added {} output presets from {} to {}", presets.length(), presetsPath, pojo.path);
                }
            }
        }
        // This is reached for every asset, maps or not, so the chain always continues.
        super.execute(pojo);
    }

    private static String getPresetsJsonPath(String path, Session session) throws Exception {
        FolderProfile profile = FolderProfileService.getProfileByPath(path, session);
        // Existence is checked for each candidate, so a profile without its own presets.json falls
        // through to the global one.
        if (profile != null && session.nodeExists(FOLDERPROFILES + profile.getId() + PRESETS_JSON)) {
            return FOLDERPROFILES + profile.getId() + PRESETS_JSON;
        }
        if (session.nodeExists(FOLDERPROFILES + GLOBAL_PROFILE + PRESETS_JSON)) {
            return FOLDERPROFILES + GLOBAL_PROFILE + PRESETS_JSON;
        }
        if (session.nodeExists(DefaultOutputPresets.DEFAULT_PRESETS_JSON)) {
            return DefaultOutputPresets.DEFAULT_PRESETS_JSON;
        }
        return null;
    }
}
