/*
 * Holds the settings of one named output and maps them to and from the properties of a JCR node.
 * getFromNode reads the shared properties first and then only the properties of the branch chosen
 * by the output type; saveToNode writes them back through a matching type switch. When
 * Environment.isUUID() holds, AEMSITE presets also carry a cross-map settings path and a
 * PublishReferenceMapper built from it. Static helpers create output-history nodes under
 * /content/fmdita/metadata/outputHistory, grouped by the source node's identifier, and fill in
 * their setting, type, initiator and status.
 */
package com.adobe.fmdita.output;

import static com.adobe.fmdita.common.NodeUrlUtil.appendPath;
import static com.adobe.fmdita.common.NodeUrlUtil.changeExtension;
import static com.adobe.fmdita.common.NodeUtils.getBooleanProperty;
import static com.adobe.fmdita.common.NodeUtils.getDateProperty;
import static com.adobe.fmdita.common.NodeUtils.getDoubleProperty;
import static com.adobe.fmdita.common.NodeUtils.getLongProperty;
import static com.adobe.fmdita.common.NodeUtils.getNodeProperty;
import static com.adobe.fmdita.common.NodeUtils.getRandomUniqueNodeName;
import static com.adobe.fmdita.common.NodeUtils.getStringArrayProperty;
import static com.adobe.fmdita.common.NodeUtils.getStringProperty;
import static com.adobe.fmdita.common.NodeUtils.setNodeProperty;

import com.adobe.fmdita.common.Environment;
import com.google.gson.annotations.SerializedName;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.UUID;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store metadata values of a named output, and provide functions to read/write from/to a node.
 */
public class Preset {
	
	protected static final Logger LOG = LoggerFactory.getLogger(Preset.class);
	//Name of the property in the output node storing the cross map setting path
	public static final String CROSS_MAP_SETTING_PROP = "fmCrossMapProp";
	/**
	 * Property that holds the orphan-with-merged-output flag; it is read and written only in the
	 * AEMSITE branches.
	 */
	public static final String ORPHAN_PAGE_MERGED_PROP = "fmMergedOrphanDelete";

	/**
	 * Pairs a display name with an id; readFMPSPreset passes the name as the default for the id,
	 * so a node that stores only the name gets an id equal to it.
	 */
	public static class FMPSPreset {
		FMPSPreset(String nameArg, String idArg) {
			name = nameArg;
			id = idArg;
		}

		public String getId() {
			return id;
		}

		String name;
		String id;
	}

	// basic output parameters
	public String outputName = ""; // Note: name is property of the containing node in JCR, copied here for convenience.
	/**
	 * Selects which switch branch getFromNode reads and saveToNode writes; saveToNode refuses to
	 * save when it is null.
	 */
	public OutputType outputType = OutputType.AEMSITE;

	public String outputTitle = ""; 
	/**
	 * Single-path form; getFromNode copies it into ditaValPathList when the list property is
	 * absent or empty, and saveToNode still writes both.
	 */
	public String ditaValPath = ""; // Use ditaValPathList instead	
	public String[] ditaValPathList;
	/**
	 * saveToNode acts on two values: "none" clears both ditaval fields, and "preset" rebuilds the
	 * list from cpName; any other value leaves the fields as they are.
	 */
	public String ditaValType = "none"; // e.g. none, preset

	public String targetPath = "";
	//FMPS Preset
	private FMPSPreset fmpsPreset = new FMPSPreset("", "");
	public String outputExt;
	public String postPublishWorkflow = "";

	public Boolean performPostPublish = false;
	public Boolean cleanTempFiles = true;
	public Boolean enableVersioning = false;

	public Boolean useBaseline = false;
	public String baselineName = "";
	public String cpName = "";
	public String customTransName = "";
	/**
	 * Filled only when the node has a date property, formatted as an ISO offset date-time in the
	 * Calendar's own time zone; otherwise it stays empty.
	 */
	public String lastPublished = "";

	public boolean useNamedOutputMetadata = true;

	public String siteName = "";

	//AEM Site specific parameters
	public String templatePath = "";

	/**
	 * An empty value is saved as "local", which is also the read default.
	 */
	public String searchScope = "";

	public String splitPDFDirectory = "/content/dam";

	public Boolean generateTOC = true;
	public Boolean generateBreadcrumbs = true;
	/**
	 * Stored on the node as the enum constant name; getFromNode also accepts a boolean property,
	 * where true maps to DeleteExisting.
	 */
	public PageOverwriteStrategy overwriteStrategy = PageOverwriteStrategy.ReuseExisting;
	public Boolean generateSplitPDF = false;
	public Boolean deleteorphanpages = Defaults.AEMSITEOP_DELETE_ORPHAN;
	public Boolean passDITAMapMetadata = Defaults.AEMSITEOP_PASS_DITAMAP_METADATA;

	//PDF specific parameters
	public String pdfGenerator = "";

	public String fileName = "";

	public String pdfoptions = "High Quality Print";
	public Boolean pdftagged = false;
	public Boolean pdfreviewonly = false;
	public Boolean pdfforeachfile = false;
	public Boolean pdfnameddestination = false;
	/**
	 * Read and written as a Long; the other Long page fields pdfstart and pdfend follow the same
	 * path.
	 */
	public Long pdfopenpage = 1L;
	public String pdfregmark = "NO_REG_MARKS";
	public String pdfpagerange = "ALL";
	public Long pdfstart = 1L;
	public Long pdfend = 1L;
	public String pdfzoomlevel = "DEFAULT";
	public Double pdfpagewidth = 8.5;
	public Double pdfpageheight = 11.0;
	public boolean pdfcmyktorgb = false;
	public boolean pdfbookmarks = false;
	public String pdfbookmarkleveltype = "NONE";
	public String pdfbookmarksource = "PARAGRAPHS";

	public String pdfbookmarkarticles = "THREAD_BY_TEXT";
	public boolean pdfbookmarkdisplaytags = Defaults.PDF_BOOKMARKDISPLAYTAG;

	//RoboHTML parameters
	public String robosettingsfile = "";

	//Metadata Fields
	public String[] metadataList = new String[0];

	// HTML related parameters
	public String responsiveGenerator = "";

	public String ditaOtCmdArgs = "";

	//EPUB related parameters
	public String epubGenerator = "";

	/**
	 * Read and written only for DITA outputs.
	 */
	public String topicType = "topic";
	/**
	 * Set only through setOutputHistoryPath; neither getFromNode nor saveToNode touches it.
	 */
	public String outputHistoryPath = "";

	/**
	 * getFromNode passes a fresh random UUID as the default, so a node without fmPresetID yields a
	 * different id on each load until saveToNode writes one back.
	 */
	private String presetID;
	/**
	 * Set only by fetchCrossMapSettings, so it stays null for non-AEMSITE types or when cross-map
	 * settings are inactive. saveToNode writes it anyway, and under the JCR API setting a null
	 * value removes the property.
	 */
	private String crossMapSettingPath;
	private boolean orphanWithMergedOutput;
	
	/**
	 * Repeats most field initializer values, and also gives orphanWithMergedOutput and the
	 * preset-* strings their starting values, since those fields have no initializer.
	 */
	public Preset() {
		generateTOC = true;
		generateBreadcrumbs = true;
		overwriteStrategy = PageOverwriteStrategy.ReuseExisting;
		generateSplitPDF = false;
		deleteorphanpages = Defaults.AEMSITEOP_DELETE_ORPHAN;
		orphanWithMergedOutput = Defaults.AEMSITEOP_DELETE_ORPHAN_MERGED;
		passDITAMapMetadata = Defaults.AEMSITEOP_PASS_DITAMAP_METADATA;
		pdfoptions = "High Quality Print";
		pdftagged = false;
		pdfreviewonly = false;
		pdfforeachfile = false;
		pdfnameddestination = false;
		pdfopenpage = 1L;
		pdfregmark = "NO_REG_MARKS";
		pdfpagerange = "ALL";
		pdfstart = 1L;
		pdfend = 1L;
		pdfzoomlevel = "DEFAULT";
		pdfpagewidth = 8.5;
		pdfpageheight = 11.0;
		pdfcmyktorgb = false;
		pdfbookmarks = false;
		pdfbookmarkleveltype = "NONE";
		pdfbookmarksource = "PARAGRAPHS";
		pdfbookmarkarticles = "THREAD_BY_TEXT";
		pdfbookmarkdisplaytags = Defaults.PDF_BOOKMARKDISPLAYTAG;
		metadataList = new String[0];
		topicType = "topic"; // DITA
		presetName = "";
		presetData = "";
		presetType = "";
		presetDefault = "";
		presetPublishType = "";
	}
	
	// Create a new Output object by populating its fields from the corresponding
	// properties stored in the given node
	public static Preset getFromNode(Node outputNode) throws RepositoryException {
		// A fresh instance supplies the defaults for every field the chosen type branch does not
		// read.
		Preset op = new Preset();
		op.outputName = outputNode.getName();
		// Upper-casing lets stored values such as "pdf" match the PDF constant; an unknown name
		// makes Enum.valueOf throw IllegalArgumentException.
		op.outputType = OutputType.valueOf(getStringProperty(outputNode, "fmdita-outputType", OutputType.AEMSITE.toString()).toUpperCase());		
		op.outputTitle = getStringProperty(outputNode, "fmdita-outputTitle", OutputType.AEMSITE.toString());		
		op.ditaValType = getStringProperty(outputNode, "fmdita-ditavalType", "none");		
		op.ditaValPath = getStringProperty(outputNode, "fmdita-ditavalPath", "");
		op.ditaValPathList = getStringArrayProperty(outputNode, "fmdita-ditavalPathList", new String[0]);	
		// Example: the list property is missing and ditavalPath is "/a.ditaval", so the list
		// becomes ["/a.ditaval"]; a blank path leaves the list empty.
		if (((null == op.ditaValPathList || op.ditaValPathList.length==0)) && !StringUtils.isBlank(op.ditaValPath)) {
			op.ditaValPathList = new String[1];
			op.ditaValPathList[0] = op.ditaValPath;
		}
		
		op.postPublishWorkflow = getStringProperty(outputNode, "fmdita-postPublishWorkflow", "");		
		op.performPostPublish = getBooleanProperty(outputNode, "fmdita-performPostPublish", Defaults.OUTPUT_PERFORM_POST_PUBLISH);		
		op.cleanTempFiles = getBooleanProperty(outputNode, "fmdita-cleanTempFiles", Defaults.OUTPUT_CLEAN_TEMP_FILES);		
		op.useBaseline = getBooleanProperty(outputNode, "fmdita-useBaseline", Defaults.OUTPUT_USE_BASELINE);		
		op.baselineName = getStringProperty(outputNode, "fmdita-baselineName", "");		
		op.cpName = getStringProperty(outputNode, "fmdita-cpName", "");
		op.presetID = getStringProperty(outputNode, "fmPresetID", UUID.randomUUID().toString());

		// Must come after outputType is set, because fetchCrossMapSettings returns at once for
		// anything but AEMSITE.
		if (op.isCrossMapSettingActive()) {
			op.fetchCrossMapSettings(outputNode);
		}
		
		op.metadataList = getStringArrayProperty(outputNode, "fmdita-metadatalist", new String[0]);
		
		// These keys match the @SerializedName values on the preset-* fields, so node and JSON use
		// the same names.
		op.presetData = getStringProperty(outputNode, "preset-data", "");
		op.presetName= getStringProperty(outputNode, "preset-name", "");
		op.presetType= getStringProperty(outputNode, "preset-type", "");
		op.presetDefault= getStringProperty(outputNode, "preset-default", "");
		op.presetPublishType= getStringProperty(outputNode, "preset-publishType", "");

		Calendar lastPublished = getDateProperty(outputNode, "fmdita-lastPublished", null);
		if (lastPublished != null) {
			op.lastPublished = lastPublished.toInstant().atZone(lastPublished.getTimeZone().toZoneId()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}

		// Each branch reads only its own properties; fields of other types keep the constructor
		// defaults.
		if(null != op.outputType) switch (op.outputType) {
				case AEMSITE:
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/output/sites");
					op.siteName = getStringProperty(outputNode, "fmdita-siteName", "");
					op.fmpsPreset = readFMPSPreset(outputNode);					
					op.templatePath = getStringProperty(outputNode, "fmdita-templatePath", Defaults.getDefaultAEMSiteDesign());					
					op.searchScope = getStringProperty(outputNode, "fmdita-searchScope", "local");					
					op.generateTOC = getBooleanProperty(outputNode, "fmdita-generateTOC", Defaults.AEMSITEOP_GENERATE_TOC);					
					op.generateBreadcrumbs = getBooleanProperty(outputNode, "fmdita-generateBreadcrumbs", Defaults.AEMSITEOP_GENERATE_BC);					
					// The property is checked by type because a boolean form and an enum-name
					// string form are both accepted.
					Property overwriteProp = getNodeProperty(outputNode, "fmdita-overwriteFiles");
					if (overwriteProp != null) {
						//If the property is boolean, true means PageOverwriteStrategy.DeleteExisting
						if (overwriteProp.getType() == PropertyType.BOOLEAN) {
							op.overwriteStrategy = overwriteProp.getBoolean() ? PageOverwriteStrategy.DeleteExisting : PageOverwriteStrategy.ReuseExisting;
						} else {
							// A string that names no PageOverwriteStrategy constant makes valueOf
							// throw IllegalArgumentException out of getFromNode.
							op.overwriteStrategy = PageOverwriteStrategy.valueOf(overwriteProp.getString());
						}
					}
					op.generateSplitPDF = getBooleanProperty(outputNode, "fmdita-generateSplitPDF", Defaults.AEMSITEOP_GENERATE_SPLIT_PDF);					
					op.splitPDFDirectory = getStringProperty(outputNode, "fmdita-splitPDFDirectory", "/content/dam");					
					op.deleteorphanpages = getBooleanProperty(outputNode, "fmdita-deleteorphanpages", Defaults.AEMSITEOP_DELETE_ORPHAN);
					op.orphanWithMergedOutput = getBooleanProperty(outputNode, ORPHAN_PAGE_MERGED_PROP, Defaults.AEMSITEOP_DELETE_ORPHAN_MERGED);
					op.passDITAMapMetadata = getBooleanProperty(outputNode, "fmdita-passDITAMapMetadata", Defaults.AEMSITEOP_PASS_DITAMAP_METADATA);					
					break;
				case PDF:
					op.fmpsPreset = readFMPSPreset(outputNode);
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/dam/fmdita-outputs/pdfs");					
					op.pdfGenerator = getStringProperty(outputNode, "fmdita-pdfGenerator", "ditaot");
					op.fileName = getStringProperty(outputNode, "fmdita-pdfFileName", "");
					op.customTransName = getStringProperty(outputNode, "fmdita-customTransName", "");
					op.ditaOtCmdArgs = getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");					
					op.pdfoptions = getStringProperty(outputNode, "fmdita-pdfoptions", "High Quality Print");
					op.pdftagged = getBooleanProperty(outputNode, "fmdita-pdftagged", Defaults.PDFOP_PDFTAGGED);					
					op.pdfreviewonly = getBooleanProperty(outputNode, "fmdita-pdfreviewonly", Defaults.PDF_REVIEWONLY);					
					op.pdfforeachfile = getBooleanProperty(outputNode, "fmdita-pdfforeachfile", Defaults.PDF_PDFFOREACHFILE);					
					op.pdfnameddestination = getBooleanProperty(outputNode, "fmdita-pdfnameddestination", Defaults.PDF_PDFNAMEDDESTINATION);					
					op.pdfopenpage = getLongProperty(outputNode, "fmdita-pdfopenpage", Defaults.PDF_PDFOPENPAGE);					
					op.pdfregmark = getStringProperty(outputNode, "fmdita-pdfregmark", "NO_REG_MARKS");					
					op.pdfpagerange = getStringProperty(outputNode, "fmdita-pdfpagerange", "ALL");					
					op.pdfstart = getLongProperty(outputNode, "fmdita-pdfstart", Defaults.PDF_PDFSTART);					
					op.pdfend = getLongProperty(outputNode, "fmdita-pdfend", Defaults.PDF_PDFEND);					
					op.pdfzoomlevel = getStringProperty(outputNode, "fmdita-pdfzoomlevel", "DEFAULT");					
					op.pdfpagewidth = getDoubleProperty(outputNode, "fmdita-pdfpagewidth", Defaults.PDF_PDFPAGEWIDTH);					
					op.pdfpageheight = getDoubleProperty(outputNode, "fmdita-pdfpageheight", Defaults.PDF_PDFPAGEHEIGHT);					
					op.pdfcmyktorgb = getBooleanProperty(outputNode, "fmdita-pdfcmyktorgb", false);					
					op.pdfbookmarks = getBooleanProperty(outputNode, "fmdita-pdfbookmarks", false);					
					op.pdfbookmarkleveltype = getStringProperty(outputNode, "fmdita-pdfbookmarkleveltype", "NONE");					
					op.pdfbookmarksource = getStringProperty(outputNode, "fmdita-pdfbookmarksource", "PARAGRAPHS");					
					op.pdfbookmarkarticles = getStringProperty(outputNode, "fmdita-pdfbookmarkarticles", "THREAD_BY_TEXT");
					op.pdfbookmarkdisplaytags = getBooleanProperty(outputNode, "fmdita-pdfbookmarkdisplaytags", Defaults.PDF_BOOKMARKDISPLAYTAG);
					op.robosettingsfile = getStringProperty(outputNode, "fmdita-robosettingsfile", "");
					op.enableVersioning = getBooleanProperty(outputNode, "fmdita-enableVersioning", Defaults.ENABLE_VERSIONING);
					break;
				case HTML5:
					op.fmpsPreset = readFMPSPreset(outputNode);
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/dam/fmdita-outputs/html5");
					op.responsiveGenerator = getStringProperty(outputNode, "fmdita-responsiveGenerator", "ditaot");
					op.robosettingsfile = getStringProperty(outputNode, "fmdita-robosettingsfile", "");
					op.customTransName = getStringProperty(outputNode, "fmdita-customTransName", "");
					op.fileName = getStringProperty(outputNode, "fmdita-htmlFileName", "");
					op.ditaOtCmdArgs = getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");
					break;
				case EPUB:
					op.fmpsPreset = readFMPSPreset(outputNode);
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/dam/fmdita-outputs/epub");
					op.epubGenerator = getStringProperty(outputNode, "fmdita-epubGenerator", "ditaot");
					op.robosettingsfile = getStringProperty(outputNode, "fmdita-robosettingsfile", "");
					op.customTransName = getStringProperty(outputNode, "fmdita-customTransName", "");
					op.fileName = getStringProperty(outputNode, "fmdita-epubFileName", "");
					op.ditaOtCmdArgs = getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");
					break;
				case CUSTOM:
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/dam/fmdita-outputs/epub");
					op.customTransName = getStringProperty(outputNode, "fmdita-customTransName", "");
					op.ditaOtCmdArgs = getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");
					op.robosettingsfile = getStringProperty(outputNode, "fmdita-robosettingsfile", "");
					op.ditaOtCmdArgs = getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");
					op.fileName = getStringProperty(outputNode, "fmdita-customFileName", "");
					break;
				case DITA:
					op.targetPath = getStringProperty(outputNode, "fmdita-targetPath", "/content/dam/fmdita-outputs/dita");
					op.robosettingsfile = getStringProperty(outputNode, "fmdita-robosettingsfile", "/libs/fmdita/html2dita/sts/Default.sts");
					op.topicType = getStringProperty(outputNode, "fmdita-topicType", "topic");
					break;
			}
		return op;
	}

	static Preset.FMPSPreset readFMPSPreset(Node presetNode) {
		String name = getStringProperty(presetNode, "fmdita-fmpsPreset", "");
		String id = getStringProperty(presetNode, "fmdita-fmpsPreset-id", name);
		return new FMPSPreset(name, id);
	}

	void saveFMPSPreset(Node presetNode, Preset.FMPSPreset fmPreset) {
		setNodeProperty(presetNode, "fmdita-fmpsPreset", fmPreset.name);
		setNodeProperty(presetNode, "fmdita-fmpsPreset-id", fmPreset.id);
	}

	/**
	 * Uses the stored path if there is one. Otherwise it builds a new path from a random unique
	 * child name under /var/dxml/crossmapsettings with an "xml" extension; that path reaches the
	 * node only when saveToNode runs. A RepositoryException, such as a missing settings folder, is
	 * logged and leaves the path and mapper unset.
	 */
	private void fetchCrossMapSettings(Node presetNode){
		try {
			if(this.outputType != OutputType.AEMSITE) return;	
			
			String settingPath = getStringProperty(presetNode, CROSS_MAP_SETTING_PROP, "");
			if(StringUtils.isBlank(settingPath)) {

				Session session = presetNode.getSession();
				String settingNodeName =  getRandomUniqueNodeName(session.getNode("/var/dxml/crossmapsettings"));
				settingPath = changeExtension(appendPath("/var/dxml/crossmapsettings", settingNodeName), "xml");
			}

			setCrossMapSettingPath(settingPath);
			parseCrossMapSettings(this, presetNode.getSession());
		}catch(RepositoryException e){
			LOG.warn("Failed to fetch cross map settings node from preset.",e);
		}
	}	
	
	/**
	 * Replaces the preset's mapper with the instance that PublishReferenceMapperImpl.getInstance
	 * returns for the current path and session.
	 */
	static void parseCrossMapSettings(Preset preset, Session session){
		PublishReferenceMapper object = PublishReferenceMapperImpl.getInstance(preset.getCrossMapSettingPath(),session);
		preset.publishReferenceMapper = object;
	}
	
	public void setOutputHistoryPath(String path){
		this.outputHistoryPath = path;
	}

	// Save metadata fields from Preset object to node
	public boolean saveToNode(Node outputNode) throws RepositoryException {
		// Refuses only when both checks fail: the node name differs from outputName and the stored
		// title differs from outputTitle. Example: a node "out1" titled "Guide" accepts a preset
		// with outputName "x" and title "Guide".
		if(!outputNode.getName().equals(this.outputName) && 
          !outputNode.getProperty("fmdita-outputTitle").getValue().toString().equals(this.outputTitle)) return false;

        // A blank or whitespace-only title also blocks the save, after the node has been checked.
        if(this.outputType == null || this.outputTitle.trim().length() == 0 )return false;
		
		outputNode.setProperty("fmdita-targetPath", this.targetPath); 
		outputNode.setProperty("fmdita-outputType", this.outputType.toString());		
		
		outputNode.setProperty("fmdita-outputTitle", this.outputTitle);
		outputNode.setProperty("fmdita-ditavalType", this.ditaValType); 

		outputNode.setProperty("fmdita-postPublishWorkflow", this.postPublishWorkflow); 
		outputNode.setProperty("fmdita-performPostPublish", this.performPostPublish);
		outputNode.setProperty("fmdita-cleanTempFiles", this.cleanTempFiles);		
		outputNode.setProperty("fmdita-useBaseline", this.useBaseline);		
		outputNode.setProperty("fmdita-baselineName", this.baselineName);
		outputNode.setProperty("fmdita-cpName", this.cpName);
		outputNode.setProperty("fmdita-metadatalist", this.metadataList);
		outputNode.setProperty("fmPresetID", this.presetID);

		outputNode.setProperty(CROSS_MAP_SETTING_PROP, this.crossMapSettingPath);

		// Mutates this object before the two ditaval writes below, so the node gets the adjusted
		// values. Example: a node at /m/metadata/namedoutputs/out1 with cpName "cp1" gets the list
		// ["/m/metadata/conditionpresets/cp1/dval.ditaval"].
		if ("none".equals(this.ditaValType)) {
			this.ditaValPath = "";
			this.ditaValPathList = new String[0];
		}else if ("preset".equals(this.ditaValType)) {
			this.ditaValPathList = new String[1];
			this.ditaValPathList[0] = outputNode.getParent().getParent().getPath()+"/conditionpresets/" + this.cpName + "/dval.ditaval";
		}

		outputNode.setProperty("fmdita-ditavalPath", this.ditaValPath);		
		outputNode.setProperty("fmdita-ditavalPathList", this.ditaValPathList);

		// Writes only the properties of the current type; properties of other types already on the
		// node are left untouched.
		if(null != this.outputType) switch(this.outputType) {
		case AEMSITE:
			outputNode.setProperty("fmdita-siteName", this.siteName);					
			outputNode.setProperty("fmdita-templatePath", this.templatePath);
			outputNode.setProperty("fmdita-searchScope", StringUtils.isEmpty(this.searchScope) ? "local" : this.searchScope);
			// Null Boolean fields are replaced by the defaults, because a null value would remove
			// the property instead of storing false.
			outputNode.setProperty("fmdita-generateTOC", this.generateTOC != null ? this.generateTOC : Defaults.AEMSITEOP_GENERATE_TOC);
			outputNode.setProperty("fmdita-generateBreadcrumbs", this.generateBreadcrumbs != null ? this.generateBreadcrumbs : Defaults.AEMSITEOP_GENERATE_BC);
			// Stored as the enum name, which the string branch in getFromNode reads back with
			// valueOf.
			outputNode.setProperty("fmdita-overwriteFiles", overwriteStrategy.toString());
			outputNode.setProperty("fmdita-generateSplitPDF", generateSplitPDF);					
			saveFMPSPreset(outputNode, fmpsPreset);
			outputNode.setProperty("fmdita-splitPDFDirectory", splitPDFDirectory);					
			outputNode.setProperty("fmdita-deleteorphanpages", deleteorphanpages);
			outputNode.setProperty(ORPHAN_PAGE_MERGED_PROP, isOrphanWithMergedOutput());
			outputNode.setProperty("fmdita-passDITAMapMetadata", passDITAMapMetadata);			
			break;		
		case PDF:
			outputNode.setProperty("fmdita-pdfGenerator", this.pdfGenerator);			
			outputNode.setProperty("fmdita-pdfFileName", this.fileName.trim());
			saveFMPSPreset(outputNode, fmpsPreset);
			outputNode.setProperty("fmdita-customTransName",this.customTransName);
			outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);			
			outputNode.setProperty("fmdita-pdfoptions", this.pdfoptions);			
			outputNode.setProperty("fmdita-pdftagged", this.pdftagged);
			outputNode.setProperty("fmdita-pdfreviewonly", this.pdfreviewonly);
			outputNode.setProperty("fmdita-pdfforeachfile", this.pdfforeachfile);
			outputNode.setProperty("fmdita-pdfnameddestination", this.pdfnameddestination);
			outputNode.setProperty("fmdita-pdfopenpage", this.pdfopenpage);
			outputNode.setProperty("fmdita-pdfregmark", this.pdfregmark);
			outputNode.setProperty("fmdita-pdfpagerange", this.pdfpagerange);
			outputNode.setProperty("fmdita-pdfstart", this.pdfstart);
			outputNode.setProperty("fmdita-pdfend", this.pdfend);
			outputNode.setProperty("fmdita-pdfzoomlevel", this.pdfzoomlevel);
			outputNode.setProperty("fmdita-pdfpagewidth", this.pdfpagewidth);
			outputNode.setProperty("fmdita-pdfpageheight", this.pdfpageheight);
			outputNode.setProperty("fmdita-pdfcmyktorgb", this.pdfcmyktorgb);
			outputNode.setProperty("fmdita-pdfbookmarks", this.pdfbookmarks);
			outputNode.setProperty("fmdita-pdfbookmarkleveltype", this.pdfbookmarkleveltype);
			outputNode.setProperty("fmdita-pdfbookmarksource", this.pdfbookmarksource);
			outputNode.setProperty("fmdita-pdfbookmarkarticles", this.pdfbookmarkarticles);
			outputNode.setProperty("fmdita-pdfbookmarkdisplaytags", this.pdfbookmarkdisplaytags);
			outputNode.setProperty("fmdita-robosettingsfile", this.robosettingsfile);
			outputNode.setProperty("fmdita-enableVersioning", this.enableVersioning);
			break;
		case HTML5:
			saveFMPSPreset(outputNode, fmpsPreset);
			outputNode.setProperty("fmdita-responsiveGenerator", this.responsiveGenerator);
			outputNode.setProperty("fmdita-robosettingsfile", this.robosettingsfile);	
			outputNode.setProperty("fmdita-customTransName",this.customTransName);
			outputNode.setProperty("fmdita-htmlFileName", this.fileName.trim());
			outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);			
			break;
		case EPUB:			
			saveFMPSPreset(outputNode, fmpsPreset);
			outputNode.setProperty("fmdita-epubGenerator", this.epubGenerator);
			outputNode.setProperty("fmdita-robosettingsfile", this.robosettingsfile);
			outputNode.setProperty("fmdita-customTransName",this.customTransName);
			outputNode.setProperty("fmdita-epubFileName", this.fileName.trim());
			outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);			
			break;
		case CUSTOM:
			outputNode.setProperty("fmdita-customTransName",this.customTransName);
			outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);
			outputNode.setProperty("fmdita-robosettingsfile", this.robosettingsfile);
			outputNode.setProperty("fmdita-customFileName", this.fileName.trim());
			outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);	
			break;
		case DITA:
			outputNode.setProperty("fmdita-robosettingsfile", this.robosettingsfile);
			outputNode.setProperty("fmdita-topicType", this.topicType);			
			break;
		}
		
		return true;
	}

	// create a new outputHistory node with a random UUID name under the
	// output history folder of the source node
	public static Node generateOutputHistoryNode(String sourcePath, Session session){
	    //create outputhistory namespace if not exists
		try {
			final int MAX_RETRIES = 50;
			int retryCount = 0;
			boolean success = false;
			Node publishOutput = null;
			
			// Each attempt redoes every step, because a failed save may have been caused by a
			// concurrent writer changing the same nodes.
			while(!success && retryCount < MAX_RETRIES){
				retryCount++;
				success = true;
				try{
					//Make sure we have valid source path. If we can't find it, this is caught by RepositoryException at bottom
					session.refresh(true);
					Node sourceNode = session.getNode(sourcePath);
					// The mixin gives the node a stable identifier that getIdentifier can then
					// return; it is saved before the identifier is read.
					sourceNode.addMixin("mix:referenceable");
					session.save();
					
					session.refresh(true);
					String uuID = session.getNode(sourcePath).getIdentifier();
					
					publishOutput = session.getNode("/content");
					
					// Each folder level is created only if absent, so repeated calls and
					// concurrent callers share the same path.
					publishOutput = publishOutput.hasNode("fmdita") ? publishOutput.getNode("fmdita") :publishOutput.addNode("fmdita", "sling:OrderedFolder");
					publishOutput = publishOutput.hasNode("metadata")? publishOutput.getNode("metadata"):publishOutput.addNode("metadata", "sling:OrderedFolder");
					publishOutput = publishOutput.hasNode("outputHistory")?publishOutput.getNode("outputHistory"):publishOutput.addNode("outputHistory", "sling:OrderedFolder");
					publishOutput = publishOutput.hasNode(uuID)?publishOutput.getNode(uuID):publishOutput.addNode(uuID, "nt:unstructured");
					
					session.save();
				} catch(InvalidItemStateException | ConstraintViolationException e){
					LOG.info("Session save failed due to {}. Retrying...",e.getMessage());					
					success = false;
					
					//After refresh, publishOutput will be old
					session.refresh(false);					
				}
			}
			
			// publishOutput stays null only if no attempt got as far as assigning it.
			if(null == publishOutput){
				LOG.error("Unable to create output history node within MAX_RETRIES");
				return null;
			}
			
			String outputHistoryNodeId = UUID.randomUUID().toString();
			
			publishOutput = publishOutput.addNode(outputHistoryNodeId);
			session.save();			
			return publishOutput;
		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Same as the five-argument form with nodejs set to "", which skips both preset lookups and
	 * reads only the named-output node.
	 */
	public static void populateHistoryNode(Node historyNode, String sourcePath, String outputName, Boolean save){
		populateHistoryNode(historyNode, sourcePath, outputName, save, "");
	}
	/**
	 * The save flag lets callers batch this change with others and save the session themselves.
	 */
	public static void finalizeOutputGeneration(Node historyNode, Boolean save) {
		try {
			historyNode.setProperty("outputStatus", "Finished");
			if(save){
				historyNode.getSession().save();
			}
		} catch (RepositoryException ex) {
			LOG.error(ex.getMessage(), ex);
		}

	}

	public static void setOutputHistoryStatus(Node historyNode, String status, Boolean save){
		try{
			historyNode.setProperty("outputStatus", status);
			if(save){
				historyNode.getSession().save();
			}
		}catch(RepositoryException ex){
			LOG.error(ex.getMessage(), ex);
		}
	}
	/**
	 * Reads the setting title and type from up to three places in order: namedoutputs under the
	 * source, then presets under the source, then folder-profile presets; each later hit
	 * overwrites the earlier values. The last two run only when nodejs is exactly "true". The
	 * status always starts as "Waiting".
	 */
	public static void populateHistoryNode(Node historyNode, String sourcePath, String outputName, Boolean save, String nodejs){
		try {
			Session session = historyNode.getSession();
			String namedOutputPath = sourcePath +"/jcr:content/metadata/namedoutputs/"+ outputName;
			if (session.nodeExists(namedOutputPath)) {
				Node outputNode = session.getNode(sourcePath +"/jcr:content/metadata/namedoutputs/"+ outputName);
				Preset output = Preset.getFromNode(outputNode);
				historyNode.setProperty("outputSetting", output.outputTitle);
				historyNode.setProperty("outputType", output.outputType.toString());
			}
			if(!StringUtils.isEmpty(nodejs) && nodejs.equals("true")) {
				String nodejsOutputPath = sourcePath + "/jcr:content/presets/" + outputName;
				if (session.nodeExists(nodejsOutputPath)) {
					Node outputNode = session.getNode(nodejsOutputPath );
					Preset output = Preset.getFromNode(outputNode);
					historyNode.setProperty("outputSetting", output.outputTitle);
					historyNode.setProperty("outputType", output.outputType.toString());
				}
			}
			// Runs after the source-level lookup, so a folder-profile preset with the same name
			// takes precedence.
			if(!StringUtils.isEmpty(nodejs) && nodejs.equals("true")) {
				populateHistoryNodeForGlobalFolderProfilePreset(outputName, historyNode);
			}
			historyNode.setProperty("outputName", outputName);
			historyNode.setProperty("resourceType", "/bin/fmdita/outputhistory");
			historyNode.setProperty("initiator", session.getUserID());
			historyNode.setProperty("outputStatus", "Waiting");
			if (save) {
				session.save();
			}
		} catch (RepositoryException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Leaves historyNode unchanged when no folder profile has a preset named outputName.
	 */
	public static void populateHistoryNodeForGlobalFolderProfilePreset(String outputName, Node historyNode) throws RepositoryException {
		Session session=historyNode.getSession();
		Node preset = getPresetFromNode(session,outputName);
		if (preset != null) {
			Preset output = Preset.getFromNode(preset);
			historyNode.setProperty("outputSetting", output.outputTitle);
			historyNode.setProperty("outputType", output.outputType.toString());

		}
	}

	/**
	 * Returns the first child named outputName under any folder profile's "presets" node, in
	 * iteration order; profiles without that node are skipped. It returns null when none matches,
	 * and session.getNode throws when the folderprofiles path is missing.
	 */
	public static Node getPresetFromNode(Session session , String outputName) throws RepositoryException {
		Node folderProfilePathNode = session.getNode("/var/dxml/folderprofiles");
		NodeIterator  folderProfiles = folderProfilePathNode.getNodes();
		while(folderProfiles.hasNext()){
			Node folderProfile = folderProfiles.nextNode();
			if(!folderProfile.hasNode("presets")) continue;
			Node presetsNodeInFolderProfile = folderProfile.getNode("presets");
			NodeIterator presets = presetsNodeInFolderProfile.getNodes();
			while(presets.hasNext()) {
				Node child = presets.nextNode();
				String nodeName = child.getName();
				if(StringUtils.equals(nodeName,outputName)) {
					return child;
				}
			}
		}
		return null;
	}


	public String getPresetID() {
		return presetID;
	}

	/**
	 * No per-preset state; the answer comes from Environment.isUUID(), so every preset in a run
	 * gets the same result.
	 */
	public boolean isCrossMapSettingActive(){
		return Environment.isUUID();
	}

	public String getCrossMapSettingPath() {
		return crossMapSettingPath;
	}

	public void setCrossMapSettingPath(String crossMapSettingPath) {
		this.crossMapSettingPath = crossMapSettingPath;
	}

	public PublishReferenceMapper getPublishReferenceMapper() {
		return publishReferenceMapper;
	}

	public boolean isOrphanWithMergedOutput() {
		return orphanWithMergedOutput;
	}

	public void setOrphanWithMergedOutput(boolean orphanWithMergedOutput) {
		this.orphanWithMergedOutput = orphanWithMergedOutput;
	}

	public Preset.FMPSPreset getFmpsPreset() {
		return fmpsPreset;
	}

	public void setFmpsPreset(Preset.FMPSPreset fmpsPreset) {
		this.fmpsPreset = fmpsPreset;
	}

	/**
	 * Gson maps these fields to the same hyphenated keys that getFromNode reads from the node.
	 */
	@SerializedName("preset-name")
	private String presetName;
	@SerializedName("preset-data")
	private String presetData;
	@SerializedName("preset-type")
	private String presetType;

	@SerializedName("preset-default")
	public String presetDefault;

	@SerializedName("preset-publishType")
	public String presetPublishType;

	/**
	 * transient keeps the mapper out of Gson and Java serialization; it is rebuilt through
	 * parseCrossMapSettings.
	 */
	private transient PublishReferenceMapper publishReferenceMapper;
}
