/*
 * Derives language information from repository paths and rewrites a path into its counterpart for
 * another language. getLanguageCode takes the last segment of the language root that LanguageUtil
 * finds, and getLanguageFromPath passes that code to getLanguageFromCode. Each of these returns an
 * empty string, not an error, when no root or code is found. getFakeLanguagePath first tries to
 * resolve the target-language node through reference converters when Environment.isUUID() holds,
 * and otherwise falls back to swapping the language segment in the path text.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.day.cq.commons.LanguageUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;

public class AEMStaticClass {
	
	  public static String getLanguageRoot(String path) {
	        return LanguageUtil.getLanguageRoot(path);
	    }

	    public static String getLanguageCode(String path) {
	        String root = getLanguageRoot(path);
	        if (StringUtils.isBlank(root)) {
	            return "";
	        }
	        // Text.getName returns the last path segment, so a root of "/content/site/en" gives
	        // "en".
	        return Text.getName(root);
	    }

	    public static String getLanguageFromPath(String path) {
	        String code = getLanguageCode(path);
	        if (StringUtils.isBlank(code)) {
	            return "";
	        }
	        return getLanguageFromCode(code);
	    }

	    public static String getLanguageFromCode(String code) {
	        if (StringUtils.isBlank(code)) {
	            return "";
	        }
	        // The display name uses the JVM default locale, so with an English default "de"
	        // becomes "German,de".
	        return LanguageUtil.getLocale(code).getDisplayLanguage().toString() + "," + code;
	    }

	    /**
	     * A blank path is returned unchanged. In UUID mode, a node found for the
	     * language-converted UUID reference wins and its path is returned, or null if reading that
	     * path fails. Last, only the first "/code/" segment is replaced, so
	     * "/content/dam/en/a.dita" with "en" and "fr" gives "/content/dam/fr/a.dita".
	     */
	    public static String getFakeLanguagePath(String path, String code, String languageCode, Session session) {

	        if (StringUtils.isBlank(path)) {
	            return path;
	        }
	        else if (Environment.isUUID()) {
	            UuidConverter uc = UuidConverter.getinstance(session);
	            LanguageConverter lc = new LanguageConverter(languageCode, session);

	            // Make reference from original path
	            Reference path_reference = ReferenceFactory.getInstance().getReference(null, path);
	            // Get the path for the requested language
	            Reference lc_path_reference = path_reference.accept(lc);

	            // Convert the reference to its UUID form
	            Reference uuid_reference = path_reference.accept(uc);
	            // Find the node for the language-converted UUID reference
	            Node node = null;
	            if (uuid_reference != null) {
	                // Accept a language converter
	                Reference lc_uuid_reference = uuid_reference.accept(lc);
	                if (lc_uuid_reference != null) {
	                    node = lc_uuid_reference.getNode(session);
	                }
	            }
	            if (node != null) {
	                try {
	                    return node.getPath();
	                } catch (RepositoryException e) {
	                    return null;
	                }
	            }
	            if (lc_path_reference != null) {
	                // Keeps the original folder and takes only the file name from the converted
	                // reference, so the segment swap below still applies to the folder part.
	                path = FilenameUtils.getFullPath(path) + FilenameUtils.getName(lc_path_reference.getString());
	            }
	        }

	        // Swap the language segment of the path
	        return path.replaceFirst("/" + code + "/", "/" + languageCode + "/");
	    }
}
