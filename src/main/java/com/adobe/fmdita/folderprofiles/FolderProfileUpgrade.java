/*
 * Contract for migrating the stored presets JSON of each given folder profile.
 */
package com.adobe.fmdita.folderprofiles;

import java.util.List;

import javax.jcr.Session;

public interface FolderProfileUpgrade {
    public void updatePresetsJsonOnUpgrade(Session session, List<FolderProfile> folderProfileList);
}
