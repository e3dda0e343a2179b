/*
 * Reads and writes a JSON array of output presets stored as an nt:file node, by default at
 * DEFAULT_PRESETS_JSON. A static read-write lock lets reads run together but makes each write
 * exclusive, across threads in this JVM that call these two methods. Both methods log errors
 * rather than throw: a failed read returns null, and a failed write returns without telling the
 * caller.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOutputPresets {
    public static final String DEFAULT_PRESETS_JSON = "/var/dxml/config/presets.json";
    /**
     * Passing true makes the lock fair, so waiting threads get it roughly in arrival order and a
     * writer is not starved by a stream of readers.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    
    protected static final Logger log = LoggerFactory.getLogger(DefaultOutputPresets.class);
    public static JSONArray readDefaultPresetsJson(Session session, final String presetsJsonPath) {
        try {
            LOCK.readLock().lock();

            Node ntFileNode = session.getNode(presetsJsonPath);
            // The file's bytes are in the jcr:data property of its jcr:content child, the standard
            // nt:file layout.
            Node ntResourceNode = ntFileNode.getNode("jcr:content");
            InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
            String presetsJson = XUtils.convertStreamToString(is);
            final JSONArray defaultOutputs = new JSONArray(presetsJson);
            return defaultOutputs;
        } catch (Exception e) {
            log.warn("Error: in reading default presets", e);
            // A missing node or unparsable JSON gives null, not an empty array, so callers must
            // check for it.
            return null;
        } finally {
            LOCK.readLock().unlock();
        }
    }
    
    public static void writeDefaultPresetsJson(Session session, String content, final String presetsJsonPath) {
        try {
            LOCK.writeLock().lock();

            ValueFactory factory = session.getValueFactory();
            // The bytes use the platform default charset, so non-ASCII text depends on the JVM
            // setting.
            InputStream is = new ByteArrayInputStream(content.getBytes(Charset.defaultCharset()));
            Binary binary = factory.createBinary(is);
            Value value = factory.createValue(binary);

            // For a missing file, the parent folders are prepared and then putFile adds an nt:file
            // node of type application/json. The jcr:data set below then becomes the content in
            // either case.
            if(!session.nodeExists(presetsJsonPath)) {
                String parentPath = PathUtils.getNodeParentPath(presetsJsonPath);
                NodeUtils.PrepareTargetHierarchy(session, "/var/dxml/folderprofiles", parentPath, false);
                final Node parentNode = session.getNode(FilenameUtils.getFullPathNoEndSeparator(presetsJsonPath));
                JcrUtils.putFile(parentNode, FilenameUtils.getName(presetsJsonPath), "application/json", is);
            }
            // now set the jcr:data property
            Node ntFileNode = session.getNode(presetsJsonPath);
            Node ntResourceNode = ntFileNode.getNode("jcr:content");
            ntResourceNode.setProperty("jcr:data", value);
            session.save();
        } catch (Exception e) {
            log.warn("Error: in writing default presets", e);
        } finally {
            LOCK.writeLock().unlock();
        }       
    }
}
