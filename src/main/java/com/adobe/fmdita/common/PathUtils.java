package com.adobe.fmdita.common;

import com.adobe.fmdita.uuid.UuidUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PathUtils.class);

    /**
     * "/a/b" gives "/a"; "/a" gives "" and a path without slash or null also gives "".
     */
    public static String getNodeParentPath(String _path) {
        _path = (_path != null) ? _path : "";
        int slashIndex = _path.lastIndexOf('/');
        return slashIndex != -1 ? _path.substring(0, slashIndex) : "";
    }

    public static String appendPath(String path, String append) {
        // Only one leading slash is removed from append, so "x" plus "//y" gives "x//y".
        return appendUnixSlash(path) + (StringUtils.removeStartIgnoreCase(append, "/"));
    }

    public static String getNodeName(String _path) {
        return FilenameUtils.getName(_path);
    }

    public static String appendUnixSlash(String _path) {
        int slashIndex = _path.lastIndexOf('/');
        // A path ending in "/" is left as is; "" becomes "/".
        return (slashIndex != _path.length() - 1) ? (_path + '/') : _path;
    }

    public static String getNodePathWithoutExtension(String _path) {
        int slashIndex = _path.lastIndexOf('/');
        int dotIndex = _path.lastIndexOf('.');
        // The dot must come after the last slash, so "/a.b/c" keeps its form while "/a/c.txt"
        // gives "/a/c".
        return dotIndex > slashIndex ? _path.substring(0, dotIndex) : _path;
    }

    public static String getNodeNameWithoutExtension(String _path) {
        String nodeName = getNodeName(_path);
        int dotIndex = nodeName.lastIndexOf('.');
        return dotIndex != -1 ? nodeName.substring(0, dotIndex) : nodeName;
    }

    public static Boolean isAbsolutePath(String _path) {
        return _path.startsWith("/");
    }

    public static String rename(String path, String filename) {
        int index = path.lastIndexOf("/");
        if (index > -1) {
            return path.substring(0, index + 1) + filename;
        } else {
            return filename;
        }
    }

    /**
     * With a source, the link is resolved against it and relativized; any failure there makes it
     * invalid. Without one, only relative paths or paths under "/content/" pass.
     */
    public static Boolean checkIfValidAEMURI(String _uri, String source) {
        try {
            if (source != null) {
                String filePath = getNonEmptyURLWithoutBookmark(_uri, source);
                if (isWebUrl(filePath)) {
                    return false;
                }
                // Paths.get uses the host file system, so "absolute" follows its rules.
                if (!Paths.get(filePath).isAbsolute()) {
                    filePath = getAbsolutePath(source, filePath);
                }
                String basePath = getNodeParentPath(source);
                // The result is unused; the call is kept only because it throws for paths that
                // cannot be relativized.
                getRelativePath(basePath, filePath);
                return true;
            }
            // Encoding first lets paths with spaces parse as a URI.
            URI uri = new URI(encodeUrl(_uri));
            if (uri.isAbsolute()) {
                return false;
            }
            String str = uri.toString();
            if (str.startsWith("/")) {
                if (str.startsWith("/content/")) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidAemContentPath(String str) {
        if (str.startsWith("/")) {
            if (str.startsWith("/content/")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static Boolean isAbsoluteURL(String _url) {
        Boolean result = false;
        try {
            URI u = new URI(_url);
            result = u.isAbsolute();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isWebUrl(String _url) {
        boolean isUrl = false;
        try {
            // Only the URL constructor matters, since MalformedURLException marks non-URLs such as
            // repository paths.
            @SuppressWarnings("unused")
            URL url = new URL(_url);
            isUrl = true;
        } catch (MalformedURLException e) {
            isUrl = false;
        }
        return isUrl;
    }

    public static Node resolveRelativePath(Node baseNode, String relPath) throws Exception {
        Node resolvedNode = null;
        // First extract out the path part, and ignore the bookmark
        int bookmark = relPath.indexOf('#');
        if (bookmark != -1) {
            relPath = relPath.substring(0, bookmark);
        }
        // ignore the Part beyond ?
        bookmark = relPath.indexOf('?');
        if (bookmark != -1) {
            relPath = relPath.substring(0, bookmark);
        }

        if (!relPath.isEmpty()) {
            try {
                Node baseParent = baseNode.getParent();
                // The name is percent-decoded so encoded characters match real node names.
                String decodedPath = URLDecoder.decode(relPath, "UTF-8");
                resolvedNode = baseParent.getNode(decodedPath);
            } catch (Exception ex) {
                // Nothing to do! just return null.
                resolvedNode = null;
            }

        }
        return resolvedNode;

    }

    public static String getResolvedRelativePath(Node baseNode, String relPath) {
        String resolvedPath = null;
        // First extract out the path part, and ignore the bookmark
        int bookmark = relPath.indexOf('#');
        if (bookmark != -1) {
            relPath = relPath.substring(0, bookmark);
        }
        // ignore the Part beyond ?
        bookmark = relPath.indexOf('?');
        if (bookmark != -1) {
            relPath = relPath.substring(0, bookmark);
        }

        if (!relPath.isEmpty()) {
            try {
                Node baseParent = baseNode.getParent();
                String basePath = baseParent.getPath();
                // Resolved against the parent of baseNode, so relPath is taken relative to the
                // containing folder. FilenameUtils.concat returns null if ".." climbs above the
                // root.
                resolvedPath = FilenameUtils.concat(basePath, relPath);
                resolvedPath = FilenameUtils.separatorsToUnix(resolvedPath);
            } catch (RepositoryException ex) {
                // Nothing to do! just return null.
                resolvedPath = null;
            }

        }
        return resolvedPath;

    }

    public static String decodeIfInternal(String str, String enc) {
        try {
            URI uri = new URI(str);
            if (uri.isAbsolute()) {
                return str;
            }
            // Absolute URIs are returned untouched; relative ones are decoded, and a parse failure
            // returns the input as is.
            return URLDecoder.decode(str, enc);
        } catch (Exception e) {
            // Nothing to do!
            return str;
        }
    }

    public static String encodeIfInternal(String str, String enc) {
        try {
            URI uri = new URI(str);
            if (uri.isAbsolute()) {
                return str;
            }
            String _str = PathUtils.getURLWithoutBookmark(str);
            String hash = PathUtils.getBookmark(str, false);
            if (hash != null) {
                // The fragment is encoded as a component apart from the path, then joined back.
                hash = PathUtils.encodeURIComponent(hash, enc);
            }
            String res = PathUtils.encodeUrl(_str);
            return UuidUtils.appendHash(res, hash);
        } catch (Exception e) {
            // Nothing to do!
            return str;
        }
    }

    public static String encodeURIComponent(String s, String enc) {
        String result = null;

        try {
            // URLEncoder is form encoding, so the replacements make it match URI component
            // encoding, e.g. "a b/c!" becomes "a%20b/c!". A slash is also kept literal.
            result = URLEncoder.encode(s, enc).replaceAll("\\+", "%20").replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~").replaceAll("\\%2F", "/");

        } catch (UnsupportedEncodingException e) {
            result = s;
        }

        return result;
    }

    public static String encodeUrl(String url) throws URIException {
        if (url == null) {
            return "";
        }
        try {
            String urlencoded = URIUtil.encodePathQuery(url);
            return urlencoded;
        } catch (URIException e) {
            LOG.debug("Error: URISyntaxException: ", e);
            throw e;
        }
    }

    public static String decodeUrlCharsForFileName(String _url) {
        if (_url == null) {
            return "";
        }
        String result = "";
        try {
            result = URLDecoder.decode(_url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = _url;
        }
        return result;
    }

    /**
     * Change the extension of the current url
     *
     * @param _url
     *                    The URL, with or without extension and bookmark
     * @param _newExtn
     *                    The new extension
     * @return _url with its extension replaced by _newExtn
     */
    public static String changeExtension(String _url, String _newExtn) {
        String baseUrl = _url;
        String bookmark = "";
        int indexOfBookmark = baseUrl.indexOf("#");
        // First strip off the bookmark
        if (indexOfBookmark > -1) {
            bookmark = baseUrl.substring(indexOfBookmark);
            baseUrl = baseUrl.substring(0, indexOfBookmark);
        }
        // "html" and ".html" both become ".html"; "/a/b.xml#t" with "html" gives "/a/b.html#t".
        _newExtn = (!_newExtn.startsWith(".") ? "." : "") + _newExtn;
        // Strip the extension of _url if any and then add the new extension
        baseUrl = PathUtils.getNodePathWithoutExtension(baseUrl) + _newExtn + bookmark;
        return baseUrl;
    }

    /**
     * Returns the URL without the bookmark
     */
    public static String getURLWithoutBookmark(String _url) {

        if (!StringUtils.isEmpty(_url)) {
            int indexOfBookmark = _url.indexOf("#");
            return indexOfBookmark > -1 ? _url.substring(0, indexOfBookmark) : _url;
        } else {
            LOG.debug("Error: Path is null or empty");
            return "";
        }
    }

    /**
     * Returns the URL without the bookmark.
     * If valid path & invalid bookmark, it will return nonempty path
     */
    public static String getNonEmptyURLWithoutBookmark(String _url, String source) {

        if (!StringUtils.isEmpty(_url)) {
            int indexOfBookmark = _url.indexOf("#");
            String res = _url;
            if (indexOfBookmark > -1) {
                res = _url.substring(0, indexOfBookmark);
            }
            if (StringUtils.isBlank(res)) {
                // A pure bookmark like "#t" refers to the source document itself, so source is
                // returned.
                return source;
            }
            return res;
        } else {
            LOG.debug("Error: Path is null or empty");
            return "";
        }
    }

    /**
     * Returns the Bookmark from the given URL
     */
    public static String getBookmark(String _url, boolean includehash) {
        if (!StringUtils.isEmpty(_url)) {
            int indexOfBookmark = _url.indexOf("#");
            if (indexOfBookmark > -1) {
                // No "#" gives null, but an empty or null URL gives "", so callers must tell these
                // apart.
                return includehash ? _url.substring(indexOfBookmark) : _url.substring(indexOfBookmark + 1);
            } else {
                return null;
            }
        } else {
            LOG.debug("Error: Path is null or empty");
            return "";
        }

    }

    /**
     * Returns if the given URL is a bookmark
     */
    public static boolean isBookmark(String _path) {
        return 0 == _path.indexOf("#");
    }

    /**
     * Returns the URL without the query params
     */
    public static String getURLWithoutQueryParams(String _url) {

        if (!StringUtils.isEmpty(_url)) {
            int indexOfQueryParams = _url.indexOf("?");
            return indexOfQueryParams > -1 ? _url.substring(0, indexOfQueryParams) : _url;
        } else {
            LOG.debug("Error: Path is null or empty");
            return "";
        }
    }

    /**
     * Returns the query paramters
     */
    public static String getQueryParams(String _url) {
        if (!StringUtils.isEmpty(_url)) {
            int indexOfQueryParams = _url.indexOf("?");
            // The returned query keeps its leading "?"; no "?" gives null.
            return indexOfQueryParams > -1 ? _url.substring(indexOfQueryParams) : null;
        } else {
            LOG.debug("Error: Path is null or empty");
            return "";
        }
    }

    /**
     * Calculate the relative path of absolutePath w.r.t basePath
     *
     * @param basePath
     *                         the absolute basePath
     * @param absolutePath
     *                         the absolutePath
     */
    public static String getRelativePath(String basePath, String absolutePath) {
        // Both paths use the host file system; mixing absolute and relative paths throws
        // IllegalArgumentException.
        return Paths.get(basePath).relativize(Paths.get(absolutePath)).toString();
    }

    public static String getDataNodeFromDAMPath(String nodePath) {
        return nodePath + "/jcr:content/renditions/original/jcr:content";
    }

    public static String getOriginalRenditionPath(String nodePath) {
        return nodePath + "/jcr:content/renditions/original";
    }

    /**
     * Gets the absolute url from a relative one
     * 
     * @param srcPath
     * @param resPath
     * @return absolute url of resPath
     */
    public static String getAbsolutePath(String srcPath, String resPath) {
        String result = resPath;

        if (StringUtils.isEmpty(resPath)) {
            return srcPath;
        }
        if ((result != null) && !(PathUtils.isAbsoluteURL(result)) && !(PathUtils.isAbsolutePath(result))) {
            if (srcPath != null) {
                String basePath = srcPath;

                // A bookmark-only link resolves against the source file itself; other links
                // resolve against its folder.
                if (!(result.startsWith("#")) && !(result.isEmpty())) {

                    basePath = PathUtils.getNodeParentPath(srcPath);
                }

                // "/a/b.dita" with "../c.dita" gives "/c.dita".
                result = FilenameUtils.concat(basePath, result);
                result = FilenameUtils.separatorsToUnix(result);
            }
        }

        return result;
    }

    public static boolean isValidPageName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean valid = (ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z') || (ch >= '0') && (ch <= '9')
                    || (ch == '_') || (ch == '-');
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cleans up a url, removing the query and anchor components so only the basic
     * path remains,
     * suitable for passing to the path constructors.
     *
     * @param url
     *                input URI or URL
     * @return path only up to but not including the bookmark or query vars.
     */
    public static String extractBaseUrl(String url) {
        char QUERY_CHAR = '?';
        char ANCHOR_CHAR = '#';
        if (url != null) {
            int queryPosition = url.lastIndexOf(QUERY_CHAR);
            int anchorPos = url.lastIndexOf(ANCHOR_CHAR);

            // The earlier of "?" and "#" is taken among their last positions, e.g. "a?x#y" gives
            // "a".
            queryPosition = (queryPosition > anchorPos)
                    ? (anchorPos == -1 ? queryPosition : anchorPos)
                    : (queryPosition == -1 ? anchorPos : queryPosition);
            // get a new length that's not a fully qualified URI or URL
            queryPosition = (queryPosition > 0) ? queryPosition : url.length();
            url = url.substring(0, queryPosition);
        }
        return url;
    }

    public static String expandEnvironmentVars(String path, Map<String, String> envMap) {
        if (envMap == null) {
            // Fall back to the process environment
            envMap = System.getenv();
        }

        String pattern = "\\$\\{([A-Za-z0-9_]+)\\}";
        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(path);

        while (matcher.find()) {
            // Names are upper-cased before lookup, so "${home}" reads HOME; unknown names become
            // "".
            String envValue = envMap.get(matcher.group(1).toUpperCase());
            if (envValue == null) {
                envValue = "";
            } else {
                envValue = envValue.replace("\\", "\\\\"); // escape backslashes for replaceAll
            }
            // Quoting the matched text replaces every copy of that variable in one pass.
            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            path = subexpr.matcher(path).replaceAll(envValue);
        }
        return path;
    }

    /**
     * Expands ${property} references in the path with system property values.
     */
    public static String expandSystemProperties(String path) {
        Properties properties = System.getProperties();
        // Unlike the environment form, dots are allowed and the name's case is kept.
        String pattern = "\\$\\{([A-Za-z0-9_.]+)\\}";
        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(path);

        while (matcher.find()) {
            String property = properties.getProperty(matcher.group(1));
            if (property == null) {
                property = "";
            } else {
                property = property.replace("\\", "\\\\"); // escape backslashes for replaceAll
            }
            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            path = subexpr.matcher(path).replaceAll(property);
        }
        return path;
    }

    /**
     * This method identifies is the path specified by child is the descendant (or
     * the same) of the input parent path.
     *
     * @param child,
     *                    the child path to check
     * @param parent,
     *                    the potential parent path
     * @return the boolean indicating if parent is a parent or equal to the child
     *         node
     */
    public static boolean isDescendant(String child, String parent) {
        if ((parent.length() == 0) || (child.length() == 0) || (parent.length() > child.length())) {
            return false;
        }

        if (parent.equals(child)) {
            return true;
        }

        // The slash check stops "/a/bc" from counting as under "/a/b".
        if (!child.startsWith(parent) || !child.substring(parent.length()).startsWith("/")) {
            return false;
        }

        return true;
    }

    /**
     * Returns the index just after the last '.' in fileName, or 0 if there is
     * none.
     *
     * @param fileName,
     *                           the file name to check
     * @return the index where the extension starts
     */
    private static int getLeadingPathSegments(String fileName) {
        char EXTENSION_SEPARATOR = '.';
        int dotIndex = fileName.lastIndexOf(EXTENSION_SEPARATOR);

        if (dotIndex == -1) {
            return 0;
        } else {
            return dotIndex + 1;
        }
    }

    /**
     * Checks if there is colon(:) symbol in File extension.
     *
     * @param path,
     *                           the file path to check
     * @return the boolean indicating if ":" symbol exists in extension of file or
     *         not.
     */
    public static boolean hasColonSymbolInFileExtension(String path) {
        // Only a colon after the last dot counts; with no dot the whole path is scanned.
        int offset = path.indexOf(':', getLeadingPathSegments(path));

        if (offset != -1) {
            return true;
        }

        return false;
    }

    /**
     * checks whether the file has certain supported extensions in order to be
     * parsed
     * in the file structure
     * 
     * @param path,
     *                   the path of the document to be checked
     * @param extensions,
     *                   the supported extensions, with or without leading dot
     * @return A boolean which signifies whether the document extension is in the
     *         list
     */
    public static boolean checkExtension(String path, List<String> extensions) {
        String ext = "";
        if (PathUtils.hasColonSymbolInFileExtension(path)) {
            LOG.debug("skip file {} in checkExtension as it has : in the path", path);
            return false;
        }
        ext = FilenameUtils.getExtension(path);
        ext = ext.toLowerCase();
        String extWithDot = "." + ext;
        // The extension is lower-cased, so list entries must be lower case to match.
        if (extensions.contains(ext) || extensions.contains(extWithDot))
            return true;
        else
            return false;
    }

    /***
     * This checks if the path starts with any of the input dirs
     * return true if it does
     * else false
     */
    public static boolean checkDirs(String path, List<String> inputDirs) {
        boolean result = false;
        for (int i = 0; i < inputDirs.size(); i++) {
            // Plain prefix match: "/a/bc" matches a dir "/a/b".
            if (path.startsWith(inputDirs.get(i))) {
                return true;
            }
        }
        return result;
    }

    public static void getGenericInputExts(List<String> inputExts) {
        try {
            List<String> inputExtsAll = ConversionConfigs.genericConfigs.get("inputExts");
            for (int i = 0; i < inputExtsAll.size(); i++) {
                // Each config entry may hold several comma-separated extensions; failures are only
                // logged.
                inputExts.addAll(Arrays.asList(inputExtsAll.get(i).split(",")));
            }
        } catch (Exception ex) {
            LOG.warn("Error: ", ex);
        }

    }

    /**
     * Gets the file extension.
     * 
     * @param file
     * @return the fileextension
     */
    public static String getFileExtension(File file) {
        if (file == null) {
            return "";
        }
        int dotIndex = file.getName().lastIndexOf(".");
        if (dotIndex == -1) {
            return "";
        }
        // The returned extension includes the dot, e.g. ".xml".
        return file.getName().substring(dotIndex);
    }

    /**
     * Remove the extension from the given filename.If there is no '.', return the
     * filename as is.
     * 
     * @param fileName
     *                                  Original filename with the extension.
     * @return stripped filename.
     */
    public static String stripFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot is not treated as an extension, so ".profile" stays whole.
        String strippedFile = (dot > 0) ? fileName.substring(0, dot) : fileName;

        return strippedFile;
    }

    /**
     * Gets the file path without the query params and bookmark
     */
    public static String getFilePath(String filePath) {
        filePath = (filePath != null) ? filePath : "";
        String path = PathUtils.getURLWithoutBookmark(filePath);

        // The last "?" is used, after the bookmark is cut off.
        int queryIndex = path.lastIndexOf("?");

        return queryIndex > -1 ? path.substring(0, queryIndex) : path;
    }

    /**
     * Provides safe path in case if there are any slashes at the end of input path
     * 
     * @param inputPath
     * @return safeFilePath
     */
    public static String safePath(String inputPath, Boolean useUri) {
        FileSystem fsys = FileSystems.getDefault();
        if (useUri) {
            // URI output is absolute, resolved against the working directory.
            return fsys.getPath(inputPath).toUri().toString();
        } else {
            return fsys.getPath(inputPath).toString();
        }
    }

    /**
     * Opens the original rendition binary of the asset at filePath, or returns
     * null if it can't be read.
     */
    public static InputStream getInputStreamFromPath(String filePath, Session session) {
        InputStream input = null;
        try {
            Node node = session.getNode(filePath + "/jcr:content/renditions/original/jcr:content");
            // Returns null when the rendition or its data is missing.
            input = node.getProperty("jcr:data").getBinary().getStream();
        } catch (RepositoryException e) {
            return input;
        }
        return input;
    }

}
