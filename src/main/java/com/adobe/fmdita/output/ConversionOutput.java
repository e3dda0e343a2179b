/*
 * Records conversion runs in the repository. An instance holds one converted file's path, base
 * name, type, initiating user id and timestamp. Once setOutputHistory gives it a node path,
 * saveToHistoryNode serializes those fields with Gson and writes each one as a string property on
 * that node. The static helpers create the per-run history node under
 * /var/dxml/metadata/conversionHistory, keyed by the source node's identifier, and then set single
 * properties or attach a log file to it. generateConversionHistoryNode returns the path that the
 * other methods take as input.
 */
package com.adobe.fmdita.output;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.UUID;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents the save fields related to conversion execution history
 * of a conversion job.
 *
 */

public class ConversionOutput {
  protected static final Logger LOG = LoggerFactory.getLogger(ConversionOutput.class);

  private final String initiator;
  private final Long dateAdded;
  private final String filePath;
  private final String fileName;
  private final String fileType;
  /**
   * This field is not set by the constructor. It must be set through setOutputHistory before
   * saveToHistoryNode, which looks the node up by it.
   */
  private String outputHistoryPath;

  public ConversionOutput(String _filePath, String _fileType, String _userId, Long _dateAdded) {

    this.filePath = _filePath;
    // The base name drops both folders and extension: /a/b/topic.dita gives topic.
    this.fileName = FilenameUtils.getBaseName(this.filePath);
    this.fileType = _fileType;
    this.initiator = _userId;
    this.dateAdded = _dateAdded;
  }

  public void setOutputHistory(String _outputHistoryPath) {
    this.outputHistoryPath = _outputHistoryPath;
  }

  public void saveToHistoryNode(Session session) {

    Gson gson = new Gson();
    // Gson serializes the non-static fields, including outputHistoryPath, and by default skips
    // null ones. Because LOG is static, it never becomes a property.
    String jsonStr = gson.toJson(this);
    try {

      Node outputNode = session.getNode(outputHistoryPath);
      JSONObject jsonObj = new JSONObject(jsonStr);
      Iterator<?> keyItr = jsonObj.keys();
      while (keyItr.hasNext()) {
        String key = (String) keyItr.next();
        // Every value is stored as a string, so the numeric dateAdded is saved as its decimal
        // text.
        String value = jsonObj.get(key).toString();
        outputNode.setProperty(key, value);
      }
      session.save();
    } catch (Exception e) {
      LOG.error("Unable to save node", e);
    }
  }
  
  public static void setNodeProperty(Session session, String outputHistoryPath, String propertyName, String valueName, StringBuffer strBuf) {
    try {
        // Passing true to refresh pulls in changes saved by other sessions while keeping this
        // session's pending changes, so the existence check sees current state.
        session.refresh(true);
        // If the node is missing, nothing is set and strBuf stays untouched; only an exception
        // appends a message for the caller.
        if (session.nodeExists(outputHistoryPath)) {
          Node historyNode = session.getNode(outputHistoryPath);
          historyNode.setProperty(propertyName, valueName);
          session.save();
        }
    } catch( Exception ex) {
      LOG.error("Unable to set node property");
      strBuf.append("Unable to set node property");
    }
    
  }

  public static void saveLogsToNode(String logs, String outputHistoryPath, Session session) {
    try {
      if (session.nodeExists(outputHistoryPath)) {
          Node conversionHistoryNode = session.getNode(outputHistoryPath);
          // This builds an asset structure by hand: the asset node, its content node, a renditions
          // folder, and an original file whose resource node holds the text.
          Node logNode = conversionHistoryNode.addNode("logs.txt", "dam:Asset");
          Node jcrNode = logNode.addNode("jcr:content", "dam:AssetContent");
          Node renditionsNode = jcrNode.addNode("renditions", "nt:folder");
          Node originalNode = renditionsNode.addNode("original", "nt:file");
          Node fileNode = originalNode.addNode("jcr:content", "nt:resource");
          ValueFactory factory = session.getValueFactory();

          // createValue(String) stores the log as a string-typed value rather than a binary.
          fileNode.setProperty("jcr:data", factory.createValue(logs));
          fileNode.setProperty("jcr:mimeType", "text/plain");
      }
      session.save();
    } catch (RepositoryException e) {
      LOG.error("Unable to save logs" + e.getMessage());
    }
  }
  
  public static Node createVersionHistoryPath(Session session, String convHistoryPath)throws RepositoryException {
    // Splitting an absolute path gives an empty first segment, which is skipped. Nothing happens
    // until a segment var appears; that node is fetched, and each later segment is fetched or
    // added as a child. For example, /var/dxml/metadata/conversionHistory yields the
    // conversionHistory node. A path without var returns null, and added nodes are left unsaved
    // for the caller.
    String[] pathParts = convHistoryPath.split("/");
    Node rootNode = null;

    for(String pathPart : pathParts) {
      if (StringUtils.isNotEmpty(pathPart)) {
          if (("/var").equals("/" + pathPart)) {
              rootNode = session.getNode("/var");
          } else {
              if (rootNode != null) {
                  rootNode = rootNode.hasNode(pathPart) ? rootNode.getNode(pathPart) : rootNode.addNode(pathPart);
              }
          }
      }  
    }
    return rootNode;
  }
  
  public static String generateConversionHistoryNode(String sourcePath, Session session) { 

    try {
      Node convertedOutput = null ;
      int retryCount = 0;
      boolean success = false;
      // Each pass repeats the whole setup after a save conflict. refresh(false) discards this
      // session's pending changes so the next pass starts from persisted state.
      while(!(success) && retryCount < Constants.MAX_RETRIES)
      {
          retryCount++;
          success=true;
          try
          {   
              session.refresh(true);
              Node sourceNode = session.getNode(sourcePath);
              // Making the source referenceable gives it a stable identifier, which names its
              // folder, so every run on one source lands under the same child.
              sourceNode.addMixin("mix:referenceable");
              session.save();
              session.refresh(true);
              final String uuID = session.getNode(sourcePath).getIdentifier();
              convertedOutput = createVersionHistoryPath(session, "/var/dxml/metadata/conversionHistory");
              convertedOutput = convertedOutput.hasNode(uuID) ? convertedOutput.getNode(uuID) : convertedOutput.addNode(uuID, "nt:unstructured");
              session.save();
          }
          catch(InvalidItemStateException | ConstraintViolationException e)
          {
              LOG.info("Session save failed due to " + e.getMessage() + ". Retrying...");
              success=false;
              session.refresh(false);
          }
      }
      // An empty string is the failure result both here and in the catch below, so callers must
      // test for it rather than for null.
      if (convertedOutput == null){
          LOG.error("Unable to create history node for converted outputs within MAX_RETRIES");
          return "";
      }
            
      // Each run gets its own random child, for example conversionHistory, then the source id,
      // then a random UUID; the path of that child is returned.
      final String outputHistoryNodeId = UUID.randomUUID().toString();
      convertedOutput = convertedOutput.addNode(outputHistoryNodeId);
      final String convertedHistoryPath = convertedOutput.getPath();
      session.save();

      return convertedHistoryPath;
    }
    catch (RepositoryException e) {
        LOG.error(e.getMessage());
    }
    return "";
  }
}
