/*
 * OSGi service that migrates each profile's presets.json under /var/dxml/folderprofiles. It reads
 * the binary, parses it as a JSON array, turns any string fmpsPreset into an object whose name and
 * id both hold that string, and rewrites the file through DefaultOutputPresets only if something
 * changed.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.output.DefaultOutputPresets;

import java.io.InputStream;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With immediate = true the component activates when its bundle starts rather than on first
 * lookup, and metatype = false publishes no configuration form.
 */
@Component(
        immediate = true,
        metatype = false
)
@Service
@Properties({
        @Property(
                name = "property.name",
                value = "FolderProfileUpgrade"
        ),
        @Property(
                name = "service.description",
                value = "FolderProfileUpgrade"
        ),
        @Property(
                name = "service.vendor",
                value = "Adobe"
        ),
        @Property(
                name = "process.label",
                value = "FolderProfileUpgrade"
        )
})
public class FolderProfileUpgradeIml implements FolderProfileUpgrade {
    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfileUpgradeIml.class);
    private static final String FOLDERPROFILES_BASE_PATH = "/var/dxml/folderprofiles/";
    private static final String FMPS_PRESET_PROPERTY = "fmpsPreset";

    @Override
    public void updatePresetsJsonOnUpgrade(Session session, List<FolderProfile> folderProfileList) {
        try {
            if (folderProfileList == null || session == null) {
                return;
            }
            String fmpsPresetProperty = "fmpsPreset";
            for (FolderProfile folderProfile : folderProfileList) {
                // This is reset for each profile, so changes in one profile never cause another
                // profile's file to be written.
                boolean needUpdation = false;
                String fpId = folderProfile.getId();
                // For id "p1" this gives /var/dxml/folderprofiles/p1/presets.json; a profile
                // without that node is skipped.
                String folderProfilePresetsPath = FOLDERPROFILES_BASE_PATH + fpId + "/" + "presets.json";

                if (session.nodeExists(folderProfilePresetsPath)) {
                    Node configNode = session.getNode(folderProfilePresetsPath);
                    Node contentNode = FileUtils.getContentNode(configNode);
                    InputStream content = contentNode.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();
                    String presetsJson = XUtils.convertStreamToString(content);
                    // The file must hold a JSON array. Any other content throws JSONException,
                    // which is caught outside the loop, so the remaining profiles are not
                    // migrated.
                    JSONArray jsonArray = new JSONArray(presetsJson);
                    // convert legacy string values of fmpsPreset into {name, id} objects
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject preset = jsonArray.getJSONObject(i);
                        if (preset.has(FMPS_PRESET_PROPERTY)) {
                            Object value = preset.get(FMPS_PRESET_PROPERTY);
                            // Only string values change: {"fmpsPreset":"Book"} becomes
                            // {"fmpsPreset":{"name":"Book","id":"Book"}}. Values that are already
                            // objects stay as they are, so a second run changes nothing.
                            if (value instanceof String) {
                                String presetName = (String) value;
                                JSONObject newValue = new JSONObject();
                                newValue.put("name", presetName);
                                newValue.put("id", presetName);
                                preset.put(FMPS_PRESET_PROPERTY, newValue);
                                jsonArray.put(i, preset);
                                needUpdation = true;
                            }
                        }
                    }
                    if (needUpdation) {
                        DefaultOutputPresets.writeDefaultPresetsJson(session, jsonArray.toString(), folderProfilePresetsPath);
                    }

                }
            }
        } catch (JSONException e) {
            // Parse failures are logged at info level and others at warn. Either way the method
            // returns normally and no exception reaches the caller.
            LOG.info("Error: while parsing presets.json for Folder Profiles", e);
        } catch (Exception e) {
            LOG.warn("Error: while updating presets.json for Folder Profiles", e);
        }
    }
}
