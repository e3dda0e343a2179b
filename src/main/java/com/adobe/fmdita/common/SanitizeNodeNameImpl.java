/*
 * OSGi component that turns arbitrary strings into node names. activate reads the configuration:
 * extra disallowed characters, which are appended to invalidChars, plus lowercasing, the maximum
 * length and the separator. getValidNodeName replaces each run of disallowed or
 * non-printable-ASCII characters with a single separator, then truncates the result.
 * getUniqueValidNodeName adds a separator and a counter until the joined parent path is not a key
 * in nodeMap.
 */
package com.adobe.fmdita.common;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;

@Component(metatype = true)
@Service(SanitizeNodeName.class)
@Properties({
        @Property(name = "service.description", value = "Sanitize node names"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Sanitize AEM Site page names"),
        @Property(name = "service.ranking", intValue = 0)
})
public class SanitizeNodeNameImpl implements SanitizeNodeName {

    // The base set covers path and wildcard characters, quote, brackets, pipe, newline, tab,
    // carriage return, dot and space; activate appends the configured extra set.
    private String invalidChars = "%/\\:*?\"[]|"+"\n\t\r"+". ";
    private int maxCharLength = Integer.MAX_VALUE;
    private boolean useLowerCase = false;
    private String separator = "-";

    @Property(boolValue = true, label = "Use lower case", description = "Use lower case names for new nodes")
    public static final String USE_LOWER_CASE = "nodename.uselower";

    @Property(unbounded = PropertyUnbounded.DEFAULT, label = "Separator",
            description = "Separator used to replace invalid characters", value = "-")
    public static final String NODENAME_SEPARATOR = "nodename.separator";

    @Property(intValue = 50, label = "Maximum number of characters", description = "Maximum number of characters allowed")
    public static final String MAX_LENGTH = "nodename.maxlength";

    @Property(unbounded = PropertyUnbounded.DEFAULT, label = "Disallowed character set for publishing to AEM sites",
            description = "List of Characters that will be converted to 'separator' in urls while publishing "
                    + "AEM sites as per the standards",
            value = "'<>`@$")
    public static final String ILLEGAL_FILENAME_CHARACTERS = "aemsite.DisallowedFileNameChars";

    @Activate
    public void activate (Map<String,Object> properties ) {
        // += appends, so a second activation adds the set again; duplicate characters in
        // invalidChars do not change any result.
        invalidChars += PropertiesUtil.toString(properties.get(ILLEGAL_FILENAME_CHARACTERS), "'<>`@$");
        useLowerCase = PropertiesUtil.toBoolean(properties.get(USE_LOWER_CASE), useLowerCase);
        maxCharLength = PropertiesUtil.toInteger(properties.get(MAX_LENGTH), maxCharLength);
        separator = PropertiesUtil.toString(properties.get(NODENAME_SEPARATOR), separator);
    }

    @Override
    public String getSeparator() {
        return separator;
    }

    @Override
    public String getValidNodeName(String _name) {

        StringBuilder buffer = new StringBuilder();
        // True while inside a run of rejected characters, so the whole run becomes one separator.
        Boolean badSequence = false;
        // Null and empty names are returned unchanged.
        if (_name == null || _name.equals(""))
            return _name;

        var name = _name;
        if (useLowerCase)
            name = name.toLowerCase();

        for(int idx=0; idx< name.length(); idx++){
            // Keeps only printable ASCII (32 to 126) that is not in invalidChars. For example,
            // with lowercasing off and separator "-", "My File.dita" becomes "My-File-dita".
            if(invalidChars.indexOf(name.charAt(idx))<0 && name.charAt(idx)>=32 && name.charAt(idx)<127) {
                buffer.append(name.charAt(idx));
                badSequence = false;
            }
            else {
                if (!badSequence) {
                    buffer.append(separator);
                    badSequence = true;
                }
            }
        }
        // Cuts the result to maxCharLength; a separator can remain at either end, so " x" becomes
        // "-x".
        return buffer.toString().substring(0,Math.min(maxCharLength,buffer.length()));
    }


    @Override
    public String getUniqueValidNodeName( String _nodeName, String parentPath, Map<String,String> nodeMap) {

        int salt = 0;
        // Every salted attempt is built from this sanitized base, not from the previous attempt.
        String nodeName = getValidNodeName(_nodeName);
        var saltedName = nodeName;

        // The path is joined with FilenameUtils and converted to forward slashes, so it is
        // compared against nodeMap keys in Unix form.
        var pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, saltedName));
        // The salt starts at 0, so tails of -0, -1 and so on (with the configured separator) are
        // tried. Each tail goes to MiscUtils.appendOrSplice together with maxCharLength.
        while (nodeMap.get(pagePath) != null) {
            var tail = getSeparator() + salt;
            saltedName = MiscUtils.appendOrSplice(nodeName, tail, maxCharLength);
            pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, saltedName));
            salt++;
        }
        // nodeMap is only read here; the caller must record the returned name for later calls to
        // stay unique.
        return saltedName;
    }




}
