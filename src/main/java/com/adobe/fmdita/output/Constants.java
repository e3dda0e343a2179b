/*
 * Collects shared constants for output generation. They cover repository paths for element
 * mapping, serialization config, named output settings, presets and output history, along with
 * names of toolkit configuration files. They also name payload parameters, output status labels,
 * offloading configuration keys, preset properties and filter attributes. The class cannot be
 * instantiated, and a nested enum names the HTTP verbs.
 */
package com.adobe.fmdita.output;

/**
 * Constants
 *
 */
public final class Constants {

  /* Element mapping file path inside the App */
  public static final String MAPPING_FILE =
      "/libs/fmdita/config/elementmapping.xml";
  public static final String SERIALIZATION_CONFIG_PATH =
      "fmdita/config/serializationconfig.xml";;
  /**
   * These fragments start with /jcr:content, so they only form a full path when appended to a node
   * path. For example, a map path, then OUTPUT_SETTINGS_PATH, then an output name gives that
   * output's settings node, which is why the two settings paths end in a slash.
   */
  public static final String OUTPUT_SETTINGS_PATH =
      "/jcr:content/metadata/namedoutputs/";
  public static final String NODE_JS_OUTPUT_SETTING_PATH =
      "/jcr:content/presets/";
  public static final String OUTPUT_HISTORY_PATH =
      "/jcr:content/metadata/outputHistory";
  public static final String DITA_OT_CONFIG_PATH = "/libs/fmdita/output/dita-ot-config";
  public static final String DITA_OT_CONFIG_FOLDER_WIN = "win";
  public static final String DITA_OT_CONFIG_FOLDER_UNIX = "unix";
  public static final String DITA_OT_CONFIG_START_CMD = "startcmd.properties";
  public static final String DITA_OT_CONFIG_ANT_CMD = "antcmd";
  public static final String DITA_OT_USER_INPUT_LIST_FILE = "usr.input.file.list";
  public static final String DITA_OT_TOPIC_LIST_FILE = "fullditatopic.list";
  public static final String DITA_OT_JOB_XML_FILE=".job.xml";
	 
  public static final String CONTENT_PATH = "contentPath";
  public static final String INPUT_PAYLOAD = "payloadJson"; // name of input
                                                            // parameter
  public static final String HEAD_NODE = "head";
  public static final String OUTPUT_NAME = "outputName";
  public static final String OUTPUTS = "outputs";
  public static final String SOURCE_DITAMAP = "ditamap";
  /**
   * These labels are the stored status text; note that the scheduled state is written as Waiting.
   */
  public static final String OUTPUT_STATUS_SCHEDULED = "Waiting";
  public static final String OUTPUT_STATUS_EXECUTING = "Executing";
  public static final String OUTPUT_STATUS_POST_PUBLISHING = "Post-Publishing";
  public static final String OUTPUT_STATUS_FINISHED = "Finished";
  public static final String OUTPUT_STATUS_CANCELLED = "Cancelled";
  public static final String SHADOW_PAGE_ROOT = "shadowRoot";
  /**
   * This bounds the retry loop in ConversionOutput.generateConversionHistoryNode, which repeats
   * only on InvalidItemStateException or ConstraintViolationException. It therefore makes at most
   * 50 attempts before returning an empty string.
   */
  public static final int MAX_RETRIES = 50;

  public static final String TIMER_EXECUTION_TIME_PROPERTY = "executionTime";

  public static final String ENCODING_UTF8 = "UTF-8";
  
  /**
   * These are configuration keys to look values up by, not the values themselves.
   */
  public static final String OFFLOAD_DITAOT_INSTANCEURL = "publishing.offloaditaotserverurl";
  public static final String OFFLOAD_DITAOT_MNTFILELOC = "publishing.offloadditaotmntfileloc";
  public static final String USE_DITAOT_OFFLOADING = "publishing.useditaotoffloading";
  public static final String OFFLOAD_RESPONSE_STATUS_SUCCESS = "success";
  public static final String OFFLOAD_RESPONSE_MESSAGE = "message";
  
  public static final String PRESET_ID_PROP = "fmPresetID";
  public static final String PRESET_TITLE_PROP = "fmdita-outputTitle";

  public static final String AUDIENCE_ATTRB = "audience";
  public static final String PRODUCT_ATTRB = "product";
  public static final String PLATFORM_ATTRB = "platform";
  /**
   * DELIMITER_FOR_MULTIVALUED_PROPERTIES separates values held in one string, for example a;b for
   * two values, and DELIMITER_EQUALTO separates a key from its value.
   */
  public static final String DELIMITER_FOR_MULTIVALUED_PROPERTIES = ";";
  public static final String DELIMITER_EQUALTO = "=";
  public static final String NO_VERSION_CREATION_ON_DELETION = "no.version.creation.on.deletion";
  
  /**
   * The constructor is private because the class carries only static members.
   */
  private Constants() {

  }

  /**
   * enum representing various rest methods in our module
   */
  public static enum REST_METHODS {
    GET, POST, PUT, PATCH, DELETE
  }
}
