/*
 * Names the keys of baseline version data, with each constant's Gson name matching its string
 * value so serialized JSON and lookups use the same text.
 */
package com.adobe.fmdita.baselines.enums;

import com.google.gson.annotations.SerializedName;

public enum BaselineVersionDataKeys {

    @SerializedName("path")
    PATH("path"),
    @SerializedName("date")
    DATE("date"),
    @SerializedName("refs")
    REFS("refs"),
    @SerializedName("labels")
    LABELS("labels"),
    @SerializedName("mapdependents")
    MAPDEPENDANTS("mapdependents"),
    @SerializedName("jcr:rootVersion")
    JCRROOTVERSION("jcr:rootVersion"),
    @SerializedName("title")
    TITLE("title"),
    @SerializedName("kind")
    KIND("kind"),
    @SerializedName("versions")
    VERSIONS("versions"),
    @SerializedName("versionHeirarchy")
    VERSIONHIERARRCHY("versionHeirarchy"),
    @SerializedName("coPath")
    COPATH("coPath");

    private String value;

    BaselineVersionDataKeys(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case, so "PATH" or "Path" return PATH; null or an unknown key throws
     * IllegalArgumentException.
     */
    public static BaselineVersionDataKeys getEnum(String value) {

        for (BaselineVersionDataKeys v : values())
            if (v.getValue().equalsIgnoreCase(value)) return v;
        throw new IllegalArgumentException();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the key text, so string concatenation yields e.g. jcr:rootVersion rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return this.getValue();
    }
}
