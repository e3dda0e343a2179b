/*
 * Holds shared constants: a default thread-pool size, which is public and writable, and fixed
 * repository paths for workflow models, launcher configuration and translation rules.
 */
package com.adobe.fmdita.common;

public class AemVersion {

    public static int DEFAULT_THREADPOOL_SIZE = 1;
    public static class Node {
        public static final String WF_ASSET_MODEL = "/var/workflow/models/dam/update_asset";
        public static final String WF_CONFIG_NODE = "/libs/settings/workflow/launcher/config";
        /**
         * Matches original renditions under /content/dam such as
         * "/content/dam/img/a.png/renditions/original". It does not match when .dita, .ditamap or
         * .xml appears anywhere after /content/dam, or when a segment starts with "subassets".
         */
        public static final String WF_CONFIG_REGEX = "/content/dam(?!.*\\.dita|.*\\.ditamap|.*\\.xml)(/((?!/subassets).)*/)renditions/original";
        public static final String TRANSLATION_MODEL_COPY = "/var/workflow/models/dam/dam-update-language-copy";
        public static final String TRANSLATION_RULES_XML = "/libs/settings/translation/rules/translation_rules.xml/";
        public static final String TRANSLATION_RULES_XML_CONF_GLOBAL = "/conf/global/settings/translation/rules/translation_rules.xml/";
        public static final String WF_REVIEW_MODEL = "/var/workflow/models/ReviewDITAMAP";
    }

}
