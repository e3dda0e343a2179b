/*
 * Carries the settings passed to template migration: the default and override source paths, the
 * destination folder, the file extension, and whether the templates are packaged. The constructor
 * sets the first four values. isPackagedTemplate starts true and changes only through its setter,
 * which TemplatesConfig uses for custom templates moved from an older folder.
 */
package com.adobe.fmdita.templates;

/******************************************************************************
 *
 * Class that wraps the DefaultTemplatePath and OverrideTemplatePath
 *
 ******************************************************************************/
public class TemplatePaths {

    private String defaultTemplatePath;
    private String overrideTemplatePath;
    private String templateLocation;
    private String templateExtension;
	/**
	 * Defaults to true, and moveCustomTemplate sets it to false for templates taken from an older
	 * folder.
	 */
	private boolean isPackagedTemplate = true;

    public String getDefaultTemplatePath() {
        return defaultTemplatePath;
    }

    public void setDefaultTemplatePath(String defaultTemplatePath) {
        this.defaultTemplatePath = defaultTemplatePath;
    }

    public String getOverrideTemplatePath() {
        return overrideTemplatePath;
    }

    public void setOverrideTemplatePath(String overrideTemplatePath) {
        this.overrideTemplatePath = overrideTemplatePath;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    /**
     * In TemplatesConfig, packaged defaults pass a /libs default path and an /apps override path,
     * while moved custom templates pass the same old folder for both.
     */
    public TemplatePaths(String defaultTemplatePath, String overrideTemplatePath, String templateLocation, String templateExtension) {
        this.defaultTemplatePath = defaultTemplatePath;
        this.overrideTemplatePath = overrideTemplatePath;
        this.templateLocation = templateLocation;
        this.templateExtension = templateExtension;
    }

    public String getTemplateExtension() {
        return templateExtension;
    }

    public void setTemplateExtension(String templateExtension) {
        this.templateExtension = templateExtension;
    }

	public boolean isPackagedTemplate() {
		return isPackagedTemplate;
	}

	public void setPackagedTemplate(boolean isPackagedTemplate) {
		this.isPackagedTemplate = isPackagedTemplate;
	}
}
