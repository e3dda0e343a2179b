/*
 * Holds a profile's Node.js runtime settings, reads and writes them on a repository node, and
 * unpacks a working Node.js installation onto local disk. execute drives the setup: it creates a
 * folder for the profile under the given root, unpacks the Node.js zip for the platform, copies
 * the build folder, unpacks the static and node_modules zips, and on Mac runs npm install. The
 * path fields are shared state. extractNodejs, extractBuildFolder and installNodeModules all read
 * nodeExtractPath, and extractNodejs fills nodeBinaryPath and npmJsPath for the later steps, so
 * these calls must run in the order execute uses. execute catches setup failures and appends them
 * to errors instead of throwing.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.NodeJsExtractException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsContext {

    //Constants
    public static final String DITAMAP_TEMP_FOLDER_PREFIX =  "ditamaps";
    public static final String NODEJS_TEMPFOLDER_PREFIX =   "nodejs-";

    public  static final String NODEJS =                    "nodejs";                                                  //Node name
    public  static final String TIMEOUT =                   "timeout";                                                 //Timeout property
    public  static final String PDFARGS =                   "pdfArgs";                                                 //pdfArgs property
    public  static final String NODEZIP =                   "nodezip";                                                 //nodezip property
    public  static final String NODEZIPS =                  "nodezips";                                                //nodezips property
    public  static final String BUILDFOLDER =               "buildfolder";                                             //buildfolder property
    public  static final String STATICZIP =                 "staticzip";                                               //staticzip property
    public  static final String NODEMODULESZIP =            "nodemoduleszip";                                          //nodemoduleszip property
    public  static final String NODEMODULESLINUXZIP =       "nodemoduleslinuxzip";                                     //nodemoduleslinuxzip property
    public  static final String NODEMODULESWINZIP =         "nodemoduleswinzip";                                       //nodemoduleswinzip property
    public  static final String ERRORS =                    "errors";                                                  //Errors property
    public  static final String NODEEXTRACTPATH =           "nodeExtractPath";                                         //path of child folders

    /**
     * The *_ZIP names are appended to the repository folder in nodeZips to find the archive. The
     * *_BIN and *_NPM paths are relative to nodeExtractPath once that archive is unpacked.
     * extractNodejs picks one set by the os.name prefix.
     */
    public static final String NODE_WIN_ZIP =               "node-win.zip";                                            //Windows binary file name
    public static final String NODE_WIN_BIN =               "node-win/node";                                           //Windows node binary
    public static final String NODE_WIN_NPM =               "node-win/node_modules/npm/bin/npm-cli.js";                //Windows node package manager
    public static final String NODE_DARWIN_ZIP =            "node-darwin.zip";                                         //Mac binary file name
    public static final String NODE_DARWIN_BIN =            "node-darwin/bin/node";                                    //Mac node binary
    public static final String NODE_DARWIN_NPM =            "node-darwin/lib/node_modules/npm/bin/npm-cli.js";         //Mac node package manager
    public static final String NODE_LINUX_ZIP =             "node-linux.zip";                                          //Linux binary file name
    public static final String NODE_LINUX_BIN =             "node-linux/bin/node";                                     //Linux node binary
    public static final String NODE_LINUX_NPM =             "node-linux/lib/node_modules/npm/bin/npm-cli.js";          //Linux node package manager

    public static final String BUILD =                      "build";                                                   //Folder Name to keep built files
    /**
     * This file lives inside the build folder that extractBuildFolder copies under
     * nodeExtractPath, so buildJsPath points at it only after that copy.
     */
    public static final String BUILD_JS =                   "build/publish_server/publish_server.js";                                  //Path to publish_server.js
    public static final String NODE_MODULES =               "node_modules";                                            //Folder Name to keep all node_modules

    private static final Logger LOG = LoggerFactory.getLogger(NodeJsContext.class);
    //Class memebers
    private long timeout;                                                                                               //for timeout conversions
    private String pdfArgs;                                                                                             //Arguments for pdf

    private String tempPath =                   null;                                                   //PAth where ditamaps should be extracted
    private String nodeExtractPath =            null;                                                   //Path where nodejs will be extracted
    private String nodeBinaryPath =             null;                                                   //Node binaryfile absolute path
    private String buildJsPath =                null;                                                   //publish_server.js file absolute path
    private String npmJsPath =                  null;                                                   //npm-cli.js file absolute path

    private String nodeZips;                                                                            //Relative path property of NodeZip
    private String nodeZip;                                                                             //Complete path of platform specific nodezip file
    private String buildFolder;                                                                         //build -> publish_server
    private String staticZip;                                                                           //build ->  zip to unzip into the build folder
    private String nodeModulesZip;                                                                      //build -> node_Modules.zip (only for MAc) to unzip at top level
    private String nodeModulesLinuxZip;                                                                 //build -> node_Modules.zip (only for Linux) to unzip into node_modules
    private String nodeModulesWinZip;                                                                   //buil -> node_modules.zip ( only for Windows) to unzip at top level

    /**
     * buildFromNode overwrites this from the stored node. execute appends the text of any
     * exception to it instead of rethrowing.
     */
    public String errors = "";

    /**
     * Memo for hash(): filled on the first call from all settings except tempPath and errors, then
     * returned unchanged.
     */
    private Integer hashCode;

    //Only for stats
    public int dependencyCount = -1;
    /**
     * Becomes true only when every step of execute finished without an exception. dependencyCount
     * above stays -1 until execute sets it to 1.
     */
    public boolean isBuilt = false;

    //Getters starts here
    public long getTimeout(){
        return timeout;
    }

    public String getTempPath(){
        return tempPath;
    }

    public String getNodeExtractPath(){
        return nodeExtractPath;
    }

    public String getNodeBinaryPath(){
        return nodeBinaryPath;
    }

    public String getBuildJsPath(){
        return buildJsPath;
    }

    public String getNpmJsPath(){
        return npmJsPath;
    }

    public String getNodeZips(){
        return nodeZips;
    }

    public String getNodeZip(){
        return nodeZip;
    }

    public String getBuildFolder(){
        return buildFolder;
    }

    public String getStaticZip(){
        return staticZip;
    }

    public String getNodeModulesZip(){
        return nodeModulesZip;
    }

    public String getNodeModulesLinuxZip(){
        return nodeModulesLinuxZip;
    }

    //setters start here
    public void setNodeBinaryPath(String path){
        nodeBinaryPath = path;
    }

    public void setBuildJsPath(String path){
        buildJsPath = path;
    }

    public void setNodeExtractPath(String path){
        nodeExtractPath = path;
    }

    public void setTempPath(String path){
        tempPath = path;
    }

    public void setTimeout(long timeo){
        this.timeout = timeo;
    }

    public String getNodeModulesWinZip(){
        return nodeModulesWinZip;
    }

    public void setNodeModulesWinZip(String nodeModulesWinZip){
        this.nodeModulesWinZip = nodeModulesWinZip;
    }

    public Integer hash() {
        // The result is kept after the first call, so values changed later through the setters do
        // not alter what hash returns. Profile.hash folds this value into its own.
        if(hashCode == null) {
            hashCode = Objects.hash(
                timeout,
                pdfArgs,
                nodeExtractPath,
                nodeBinaryPath,
                buildJsPath,
                npmJsPath,
                nodeZips,
                nodeZip,
                buildFolder,
                staticZip,
                nodeModulesZip,
                nodeModulesLinuxZip,
                nodeModulesWinZip
            );
        }
        return hashCode;
    }

    /**
     * Every property read here except nodeExtractPath must exist, because JCR getProperty throws
     * PathNotFoundException for a missing one. nodeZip is not read; extractNodejs derives it from
     * nodeZips.
     */
    public void buildFromNode(Node node) throws RepositoryException{
        this.timeout = node.getProperty(TIMEOUT).getLong();
        this.pdfArgs = node.getProperty(PDFARGS).getString();

        this.nodeZips = node.getProperty(NODEZIPS).getString();
        this.buildFolder = node.getProperty(BUILDFOLDER).getString();
        this.staticZip = node.getProperty(STATICZIP).getString();
        this.nodeModulesZip = node.getProperty(NODEMODULESZIP).getString();
        this.nodeModulesLinuxZip = node.getProperty(NODEMODULESLINUXZIP).getString();
        this.nodeModulesWinZip = node.getProperty(NODEMODULESWINZIP).getString();

        this.errors = node.getProperty(ERRORS).getString();
        // This property is optional because serializeToNode writes it even when it is null, and
        // setting a JCR property to null removes it.
        if(node.hasProperty(NODEEXTRACTPATH)) {
            nodeExtractPath = node.getProperty(NODEEXTRACTPATH).getString();
        }
    }

    /**
     * Writes the settings into a child node named nodejs, creating it when absent, then saves the
     * whole session.
     */
    void serializeToNode(Node root) throws RepositoryException{
        Node node = JcrUtils.getOrAddNode(root,NODEJS);
        node.setProperty(TIMEOUT,timeout);
        node.setProperty(PDFARGS,pdfArgs);
        node.setProperty(NODEZIPS,nodeZips);
        node.setProperty(NODEZIP,nodeZip);
        node.setProperty(BUILDFOLDER,buildFolder);
        node.setProperty(STATICZIP,staticZip);
        node.setProperty(NODEMODULESZIP,nodeModulesZip);
        node.setProperty(NODEMODULESLINUXZIP,nodeModulesLinuxZip);
        node.setProperty(NODEMODULESWINZIP,nodeModulesWinZip);
        node.setProperty(NODEEXTRACTPATH,nodeExtractPath);
        node.setProperty(ERRORS,errors);
        node.getSession().save();
    }

    /**
     * Deletes the extracted folder through ProfileUtils.cleanUp and then clears the path, so a
     * second call, or a call before execute, does nothing.
     */
    public void cleanUp(){
        if(nodeExtractPath!=null && nodeExtractPath.trim().length() > 0){
            com.adobe.fmdita.profiles.ProfileUtils.cleanUp(nodeExtractPath);
            nodeExtractPath = null;
        }
    }

    public void execute(String root, String profileId, Session session){
        // Set before anything can fail, so dependencyCount is 1 after any call, even when setup
        // stops early.
        dependencyCount = 1;
        try{
            String osName = System.getProperty("os.name");
            // A blank tempPath defaults to a ditamaps folder under root; an existing value is
            // kept.
            if(tempPath == null || tempPath.trim().length() == 0)
                tempPath = FilenameUtils.concat(root,"ditamaps");
            // The prefix already ends with a dash, so for profileId "p1" the folder is named
            // "nodejs--p1" under root.
            String nodeDirName = NODEJS_TEMPFOLDER_PREFIX + '-' + profileId;
            String extractPath = Paths.get(root).resolve(nodeDirName).toString();
            File tempObj = new File(extractPath);
            // Any folder left by an earlier run is removed first, so its files cannot mix with the
            // newly unpacked ones.
            if(tempObj.exists())
                FileUtils.deleteDirectory(tempObj);
            tempObj.mkdirs();
            // This must be set before extractNodejs and extractBuildFolder, which both build their
            // target paths from nodeExtractPath.
            nodeExtractPath = extractPath;
            extractNodejs(session);
            extractBuildFolder(session);
            // Runs after extractBuildFolder because that method deletes and recreates the build
            // folder, which would wipe anything unpacked into it earlier.
            extractZip(session,staticZip,FilenameUtils.concat(nodeExtractPath,NodeJsContext.BUILD));
            // The node_modules archive and its target differ by platform. The Windows and Mac zips
            // go to the top of the extract folder, the Linux zip goes into its node_modules
            // folder, and only Mac then runs npm install.
            if(osName.startsWith("Windows"))
                extractZip(session,nodeModulesWinZip,nodeExtractPath);
            else if(osName.startsWith("Mac")){
                extractZip(session,nodeModulesZip,nodeExtractPath);
                installNodeModules();
            }
            else{
                extractZip(session,nodeModulesLinuxZip, FilenameUtils.concat(nodeExtractPath,NodeJsContext.NODE_MODULES));
            }

            // Marks the node binary that extractNodejs located as executable on every platform
            // except Windows.
            if(!osName.startsWith("Windows"))
                MiscUtils.setExecPermission(nodeBinaryPath);
            isBuilt = true;
        }catch(Exception e){
            // Any failure, including a NodeJsExtractException from the extract steps, ends setup
            // at that step and leaves isBuilt false. Only the exception's text is kept.
            this.errors += e;
        }
    }

    /**
     * Chooses the archive and binary paths by the os.name prefix: Windows and Mac each have their
     * own set, and any other name uses the Linux set. For example, with nodeExtractPath /tmp/n on
     * Linux, nodeBinaryPath becomes /tmp/n/node-linux/bin/node.
     */
    public void extractNodejs(Session session) throws NodeJsExtractException {
        //For windows the structure is different from mac
        String diskNodejsDirectory = nodeExtractPath;
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            nodeZip = NodeUrlUtil.appendPath(nodeZips,NODE_WIN_ZIP);
            nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory,NODE_WIN_BIN);
            npmJsPath      = FilenameUtils.concat(diskNodejsDirectory,NODE_WIN_NPM);
        } else if (osName.startsWith("Mac")) {
            nodeZip = NodeUrlUtil.appendPath(nodeZips,NODE_DARWIN_ZIP);
            nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory,NODE_DARWIN_BIN);
            npmJsPath      = FilenameUtils.concat(diskNodejsDirectory,NODE_DARWIN_NPM);
        } else {
            nodeZip = NodeUrlUtil.appendPath(nodeZips,NODE_LINUX_ZIP);
            nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory,NODE_LINUX_BIN);
            npmJsPath      = FilenameUtils.concat(diskNodejsDirectory, NODE_LINUX_NPM);
        }
        // Environment variables and system properties are expanded only in the folder that gets
        // unpacked into. nodeBinaryPath and npmJsPath above were built from the unexpanded path.
        diskNodejsDirectory = PathUtils.expandEnvironmentVars(diskNodejsDirectory,null);
        diskNodejsDirectory  = PathUtils.expandSystemProperties(diskNodejsDirectory);
        try{
            File tempObj = new File(diskNodejsDirectory);
            // Within execute this folder was just created, so this step deletes and recreates the
            // same empty folder before unpacking.
            if(tempObj.exists())
                FileUtils.deleteDirectory(tempObj);
            tempObj.mkdirs();
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(nodeZip)); //If not found throw exception
            // The archive bytes come from the jcr:data property of the content node.
            // try-with-resources closes the stream even when unpacking fails.
            try(InputStream input = node.getProperty("jcr:data").getBinary().getStream()){
                MiscUtils.unZip(input, diskNodejsDirectory);
            }
        } catch (Exception e) {
            // Any failure here, whether a missing node, a file error or a bad archive, is wrapped
            // with the target folder and the cause's text.
            throw new NodeJsExtractException(String.format("Failed to extract NodeJs to %s due to %s",diskNodejsDirectory,e));
        }
    }

    /**
     * Copies the repository folder named by buildFolder into a fresh build folder under
     * nodeExtractPath. buildJsPath is set only after the copy succeeds, so on failure it keeps its
     * earlier value.
     */
    public void extractBuildFolder(Session session) throws NodeJsExtractException{
        try{
            // Looked up first, so a missing buildFolder fails before anything on disk is deleted.
            Node node = session.getNode(buildFolder);
            String buildDirectory = FilenameUtils.concat(nodeExtractPath,"build");
            File tempObj = new File(buildDirectory);
            if(tempObj.exists())
                FileUtils.deleteDirectory(tempObj);
            tempObj.mkdirs();
            com.adobe.fmdita.common.FileUtils.copyDirToDisk(buildFolder,node,buildDirectory);
            buildJsPath = FilenameUtils.concat(nodeExtractPath,BUILD_JS);
        } catch(Exception e) {
            throw new NodeJsExtractException(String.format("Failed to extract build to %s due to %s",nodeExtractPath,e));
        }
    }

    /**
     * Unpacks one zip stored at nodePath into outputFolder and does not clear that folder first.
     * Failures are rethrown as NodeJsExtractException with no throws clause, so that exception
     * type is unchecked.
     */
    public void extractZip(Session session, String nodePath, String outputFolder){
        try{
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(nodePath)); //If not found throw exception
            try(InputStream input = node.getProperty("jcr:data").getBinary().getStream()){
                MiscUtils.unZip(input, outputFolder);
            }
        } catch (Exception e) {
            // The message carries nodePath, the repository location of the zip, together with the
            // cause.
            throw new NodeJsExtractException(String.format("Failed to extract node_modules to %s due to %s",nodePath,e));
        }
    }

    /**
     * Runs npm from the unpacked runtime to install packages under nodeExtractPath and returns
     * npm's exit code. It needs extractNodejs to have set nodeBinaryPath and npmJsPath first.
     */
    public int installNodeModules() throws NodeJsExtractException {
        try {
            // In execute this method runs before the permission step at the end, so the binary
            // must be made executable here before it is started.
            MiscUtils.setExecPermission(nodeBinaryPath);
            // Runtime.exec splits this single string on whitespace into arguments; --prefix makes
            // npm install into the extract folder.
            Process proc = Runtime.getRuntime().exec(nodeBinaryPath + " " + npmJsPath + " --prefix " + nodeExtractPath + " install --scripts-prepend-node-path");
            // Stderr is read on a separate thread while stdout is read here, so neither pipe
            // fills up and blocks the process before it finishes.
            final StringBuilder errBuf = new StringBuilder();
            Thread errReader = new Thread(() -> {
                try {
                    errBuf.append(IOUtils.toString(proc.getErrorStream(), StandardCharsets.UTF_8.toString()));
                } catch (Exception ex) {
                    LOG.error("Failed to read npm install stderr", ex);
                }
            });
            errReader.start();
            String input = IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8.toString());
            // Joining the reader thread before reading errBuf ensures all of stderr is in the
            // buffer. waitFor then lets exitValue return instead of throwing
            // IllegalThreadStateException.
            errReader.join();
            proc.waitFor();
            String error = errBuf.toString();
            // Stdout is always logged at info level. Stderr is logged at error level only when it
            // is non-empty, and it does not by itself make the method fail.
            LOG.info("npm install stdout: ");
            LOG.info(input);
            if(error != null && error.length() > 0) {
                LOG.error("npm install stderr: ");
                LOG.error(error);
            }
            return proc.exitValue();
        } catch (Exception e) {
            // Failures to start, read or wait for the process are wrapped here. A nonzero npm exit
            // is not an exception and shows only in the return value.
            throw new NodeJsExtractException(String.format("Failed to npm install %s due to %s", nodeExtractPath, e));
        }
    }
}
