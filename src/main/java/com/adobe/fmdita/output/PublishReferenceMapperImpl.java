package com.adobe.fmdita.output;

import javax.jcr.Session;

/**
 * The cross-map reference settings stored at one path under /var/dxml/crossmapsettings.
 */
public class PublishReferenceMapperImpl implements PublishReferenceMapper {

    private final String settingPath;

    private PublishReferenceMapperImpl(String settingPath) {
        this.settingPath = settingPath;
    }

    /**
     * Returns the mapper for the settings at settingPath. The settings file need not exist yet:
     * the preset stores the path when it is saved.
     */
    public static PublishReferenceMapper getInstance(String settingPath, Session session) {
        // The session is not used and nothing is read here, so a path with no settings yet still
        // gives a mapper.
        return new PublishReferenceMapperImpl(settingPath);
    }
}
