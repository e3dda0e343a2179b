/*
 * Holds one file's entry in a baseline, filled by Gson from Baseline's JSON. No field has an
 * initializer, so each list stays null until set.
 */
package com.adobe.fmdita.baselines;

import java.util.List;

public class BaselineRef {
    public String title;
    public String kind;
    public String activeVersion;
    public String selectedVersion;
    public String path;
    public String date;
    public List<String> versions;
    public String coPath;
    public String coPathUUID;
    public List<String> refs;
    public List<String> whereUsed;
    public List<String> parentMap;
    public List<String> labels;
}
