/*
 * Holds defaults for output generation. Fixed settings cover PDF, site, responsive HTML, EPUB and
 * DITA outputs, along with node and property names for output metadata, history, job cancellation
 * and logs. One value is configurable. As a component, the class receives a ConfigManagerUtil
 * reference and, on activation, reads the default template path into a static field, so
 * getDefaultAEMSiteDesign returns null until an activation succeeds.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Default values.
 *
 */
@Component(metatype = false)
public class Defaults {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The framework injects this reference through bindCfgMgr and unbindCfgMgr below; activate
	 * reads the template setting through it.
	 */
	@Reference
	ConfigManagerUtil cfgMgr;
	
	
	private static final String DEFAULT_TEMPLATE = "output.defaulttemplate";	
	/**
	 * The field is static although an instance method sets it, so all callers share the value from
	 * the latest successful activation.
	 */
	private static String defaultTemplatePath;
	public static String getDefaultAEMSiteDesign() {
		return defaultTemplatePath;
	}
	
	@Activate
    protected void activate(final Map<String, Object> properties) {
        try {
        	// When output.defaulttemplate has no value, PropertiesUtil falls back to the built-in
        	// template path, the same string as AEMSITEOP_DEFAULTDESIGN. Any exception is only
        	// logged and leaves the earlier value in place.
        	defaultTemplatePath = PropertiesUtil.toString(cfgMgr.getConfig(DEFAULT_TEMPLATE), "/libs/fmdita/config/templates/default");        	
		} catch (Exception  e) {
			log.warn("Error: ", e);
		}
	}
	
	public static String slingHome;
	
	public static final String PDFOP_DESTINATION = "/content/dam/fmdita-outputs/pdfs";
	public static final String PDFOP_GENERATOR = "ditaot";
	public static final String PDFOP_PDFOPTIONS = "High Quality Print";
	public static final Boolean PDFOP_PDFTAGGED = false;
	public static final Boolean PDF_REVIEWONLY = false;
	public static final Boolean PDF_PDFFOREACHFILE = false;
	public static final Boolean PDF_PDFNAMEDDESTINATION = false;
	public static final Long PDF_PDFOPENPAGE = 1L;
	public static final String PDF_PDFREGMARK = "NO_REG_MARKS";
	public static final String PDF_PDFPAGERANGE = "ALL";
	public static final Long PDF_PDFSTART = 1L;
	public static final Long PDF_PDFEND = 1L;
	public static final String PDF_PDFZOOMLEVEL = "DEFAULT";
	public static final Double PDF_PDFPAGEWIDTH = 8.5;
	public static final Double PDF_PDFPAGEHEIGHT = 11.0;

	/**
	 * These are primitive booleans, unlike the Boolean constants around them, so they can never be
	 * null.
	 */
	public static final boolean PDF_PDFCMYKTORGB = false;
	public static final boolean PDF_PDFBOOKMARKS = false;
	public static final String PDF_BOOKMARKLEVELTYPE = "NONE";
	public static final String PDF_BOOKMARKSOURCE = "PARAGRAPHS";
	public static final String PDF_BOOKMARKARTICLES = "THREAD_BY_TEXT";
	public static final Boolean PDF_BOOKMARKDISPLAYTAG = false;

	public static final String ROBO_SETTINGSFILE = "";
	
	//AEM Site Type Specific
	public String pdfbookmarkarticles;
	public  String pdfbookmarkdisplaytags;
	
	public static final String AEMSITEOP_DESTINATION =  "/content/output/sites";
	public static final String AEMSITEOP_DEFAULTDESIGN = "/libs/fmdita/config/templates/default";	
	public static final String AEMSITEOP_SEARCH_SCOPE =  "local";
	public static final String AEMSITEOP_SPLIT_PDF_DIRECTORY = "/content/dam";
	public static final PageOverwriteStrategy AEMSITEOP_OVERWRITE_STRATEGY = PageOverwriteStrategy.ReuseExisting;
	public static final Boolean AEMSITEOP_GENERATE_TOC = true;
	public static final Boolean AEMSITEOP_GENERATE_BC = true;
	public static final Boolean AEMSITEOP_GENERATE_SPLIT_PDF = false;
	public static final Boolean AEMSITEOP_DELETE_ORPHAN = false;
	public static final Boolean AEMSITEOP_DELETE_ORPHAN_MERGED = false;
	public static final Boolean AEMSITEOP_PASS_DITAMAP_METADATA = false;
	// Responsive type specific properties
	public static final String RESPONSIVE_DESTINATION = "/content/dam/fmdita-outputs/html5";
	public static final String RESPONSIVEOP_GENERATOR = "ditaot";
	public static final Boolean RESPONSIVEOP_USE_HIGH_RES_IMAGES = false;

	public static final String EPUB_DESTINATION = "/content/dam/fmdita-outputs/epub";
	public static final String EPUB_GENERATOR = "ditaot";

	public static final String DITA_DESTINATION = "/content/dam/fmdita-outputs/dita";

	public static final OutputType OUTPUT = OutputType.AEMSITE;
	public static final Boolean OUTPUT_CLEAN_TEMP_FILES = true;

	public static final Boolean ENABLE_VERSIONING = false;
	public static final Boolean OUTPUT_USE_BASELINE = false;
	public static final Boolean OUTPUT_PERFORM_POST_PUBLISH = false;
	/**
	 * These are node names. CONVERSION_HISTORY_NODE matches the last segment that ConversionOutput
	 * builds under /var/dxml/metadata, and OUTPUT_HISTORY_NODE matches the outputHistory segment
	 * of Constants.OUTPUT_HISTORY_PATH.
	 */
	public static final String CONVERSION_HISTORY_NODE = "conversionHistory";

	public static final String OUTPUT_JOB_ID = "jobId";
        public static final String OUTPUT_HISTORY_NODE = "outputHistory";
	public static final String OUTPUT_METADATA_NODE = "metadata";
    public static final String OUTPUT_METADATA_PROP_TYPE = "outputType";
    public static final String OUTPUT_METADATA_PROP_PATH = "outputPath";
    public static final String OUTPUT_METADATA_PROP_DITAOTLOG = "ditaotLogFile";
    /**
     * These strings are stored property names, so changing any of them leaves existing nodes'
     * properties unreadable by code that uses the new name.
     */
    public static final String OUTPUT_METADATA_PROP_FALIURE = "ditaotFaliure";
    public static final String OUTPUT_METADATA_PROP_INITIATOR = "initiator";
    public static final String OUTPUT_METADATA_PROP_TIME = "generatedTime";
    public static final String OUTPUT_METADATA_PROP_TITLE = "outputTitle";
    public static final String OUTPUT_METADATA_PROP_NAME = "outputName";
    public static final String OUTPUT_METADATA_PROP_GENERATEDIN = "generatedIn";
    public static final String OUTPUT_METADATA_PROP_OUTPUTSETTING = "outputSetting";
    public static final String OUTPUT_METADATA_PROP_ERRORSEXIST = "errorsExist";
    public static final String OUTPUT_METADATA_PROP_STATUS = "outputStatus";

	public static final String OUTPUT_JOB_IS_CANCELLATION_QUEUED = "isCancelQueued";
	public static final String OUTPUT_JOB_IS_CANCELLABLE = "isCancellable";
	public static final String OUTPUT_JOB_CANCELLED_BY = "cancelledBy";
    public static final String OUTPUT_JOB_CANCELLATION_MSG = "cancelStatus";
    /**
     * This equals the logs.txt node name that ConversionOutput.saveLogsToNode creates under a
     * history node.
     */
    public static final String OUTPUT_LOG_FILENAME = "logs.txt";
    public static final String OUTPUT_HISTORY_LIST = "outputs";
	
	// Bind and unbind methods for reference
	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}
	/**
	 * Unbinding clears the field only if it still holds the same instance, so a late unbind of an
	 * old service cannot wipe out a newer binding.
	 */
	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
		if (this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}
}
