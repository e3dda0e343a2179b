package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.day.cq.dam.api.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils
{
    /**
     * Number of assets created by copyDitaFilesToServer since the last reset; being static it is
     * shared by every caller in the JVM, and it drives the intermediate save every 1000 creations.
     */
    private static int     uploadCount = 0;

    /**
     * Platform line separator put in front of every line appended to a validation report.
     */
    static String          ls          = System.getProperty("line.separator");

    protected static final Logger  log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Returns true only when the path resolves to a dam:Asset with a non-empty MIME type, and that
     * type starts with "image/" or the path has a known image extension. For example a ".png"
     * asset whose MIME type is "application/octet-stream" counts as an image, but a ".png" asset
     * with no MIME type at all does not. Any exception, including one from a resource that does
     * not adapt to a Node, yields false.
     */
    public static boolean isImageFile(String _path, ResourceResolver resolver)
    {
        try
        {
            // Fallback location of the MIME type, relative to the asset node, read only when the
            // Asset API reports none.
            final String mimeTypeProp = "jcr:content/metadata/dc:format";

            String mimeType = "";

            Resource res = resolver.getResource(_path);

            if(null == res)
            {
                return false;
            }

            Node node = res.adaptTo(Node.class);
            if(!node.isNodeType("dam:Asset"))
            {
                return false;
            }

            Asset asset = res.adaptTo(Asset.class);

            mimeType = asset.getMimeType();
            // The Asset API value wins; the metadata property is consulted only when that value is
            // null or blank.
            if((null == mimeType || mimeType.trim().equals("")) &&
                    (node.hasProperty(mimeTypeProp)))
            {
                mimeType = node.getProperty(mimeTypeProp).getString();
            }

            if(null == mimeType || mimeType.trim().equals(""))
            {
                return false;
            }

            // The extension test runs on the repository path and is case-sensitive, so "photo.JPG"
            // passes only through its MIME type.
            if(mimeType.startsWith("image/") || isImageFileExtension(_path))
            {
                return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }

        return false;
    }

    /**
     * Case-sensitive suffix test on the whole path, so "a.PNG" gives false; a null path throws
     * NullPointerException.
     */
    public static boolean isImageFileExtension(String _path)
    {
        return (_path.endsWith(".jpg") ||
                _path.endsWith(".jpeg") ||
                _path.endsWith(".png") ||
                _path.endsWith(".bmp") ||
                _path.endsWith(".svg") ||
                _path.endsWith(".ico") ||
                _path.endsWith(".gif")
        );
    }

    /**
     * Same case-sensitive suffix rule as isImageFileExtension, applied to common video containers.
     */
    public static boolean isVideoFileExtension(String _path)
    {
        return (_path.endsWith(".avi") ||
                _path.endsWith(".flv") ||
                _path.endsWith(".wmv") ||
                _path.endsWith(".mov") ||
                _path.endsWith(".mp4") ||
                _path.endsWith(".mkv") ||
                _path.endsWith(".webm")
               );
    }

    /**
     * Same case-sensitive suffix rule, applied to audio formats.
     */
    public static boolean isAudioFileExtension(String _path) {
        return (_path.endsWith(".pcm") ||
                _path.endsWith(".wav") ||
                _path.endsWith(".aiff") ||
                _path.endsWith(".mp3") ||
                _path.endsWith(".aac") ||
                _path.endsWith(".ogg") ||
                _path.endsWith(".wma") ||
                _path.endsWith(".flac") ||
                _path.endsWith(".alac")
        );
    }

    /**
     * Any ".xml" path counts as a topic here, not only ".dita".
     */
    public static boolean isDitaTopicExtension(String _path)
    {
        return (_path.endsWith(".dita") || _path.endsWith(".xml"));
    }

    public static boolean isDitaMapExtension(String _path)
    {
        return (_path.endsWith(".ditamap"));
    }

    /**
     * Unlike isDitaMapExtension, this also accepts ".bookmap".
     */
    public static boolean isDitamapOrBookmapExtension(String _path)
    {
	    return (_path.endsWith(".ditamap") || _path.endsWith(".bookmap"));
    }

    /**
     * The only extension test in this class that tolerates a null path, returning false for it.
     */
    public static boolean isFrameMakerDocument(String path) {
        return (path != null && (path.endsWith(".fm") || path.endsWith(".book")));
    }
    
    /**
     * Reads the boolean fmdita-dita-template property from the node's jcr:content child. An empty
     * path, a missing node, a missing jcr:content or a missing property all give false, and a
     * repository error is logged and also gives false.
     */
    public static boolean isDitaTemplate(String assetPath, Session session) {
        Boolean isDitaTemplate = false;
        try {
            if (StringUtils.isEmpty(assetPath) || !session.nodeExists(assetPath)) {
                return false;
            }
            Node node = session.getNode(assetPath);
            if (node.hasNode("jcr:content")) {
                if (node.getNode("jcr:content").hasProperty("fmdita-dita-template")) {                  
                    isDitaTemplate = node.getNode("jcr:content").getProperty("fmdita-dita-template").getBoolean();
                }                
            }          
        } catch (RepositoryException e) {
             log.warn("Error: while accessing node {}", assetPath);
        }
        return isDitaTemplate;
    }
    
    /**
     * Exact, case-sensitive match against the three folder node types the tree walkers recurse
     * into; primaryType must not be null.
     */
    public static boolean isFolder(String primaryType) {
        return (primaryType.equals("nt:folder") || primaryType.equals("sling:Folder") || primaryType.equals("sling:OrderedFolder"));
    }

    /**
     * Recursively collects repository paths of dam:Asset nodes whose lower-cased name ends with
     * extension, joined with ";". fileNames is the accumulator threaded through the recursion:
     * pass null to start and each call returns the extended string. For example, starting from
     * null and finding /a/x.dita and then /a/b/y.dita returns "/a/x.dita;/a/b/y.dita". Only the
     * node name is lower-cased, so extension must be given in lower case. Any exception ends the
     * current branch and returns what was collected so far.
     */
    public static String findFilesWithExtension(String rootpath, String extension, String fileNames, String excludePaths, Session session)
    {
       try
       {

           Node rootNode = session.getNode(rootpath);
           String primaryType = rootNode.getProperty("jcr:primaryType").getString();

            // An excluded path stops the walk at this node, so nothing beneath it is collected
            // either.
            if(isPathExcluded(rootNode.getPath(), excludePaths)) {
                return fileNames;
            }

            // A matching asset is recorded and its children are not visited; any other node with
            // children is searched further.
            if(primaryType.equals("dam:Asset") && rootNode.getName().toLowerCase().endsWith(extension)) {
                if(fileNames == null) {
                    fileNames = rootNode.getPath();
                } else {
                    fileNames+= ";" + rootNode.getPath();
                }
            } else if (rootNode.hasNodes()) {
                // Each child is revisited by path, parent path plus child name, so the recursive
                // call looks it up again through session.getNode.
                NodeIterator iter = rootNode.getNodes();
                while(iter.hasNext()) {
                    Node next = iter.nextNode();
                    primaryType = rootNode.getProperty("jcr:primaryType").getString();
                    if (primaryType.equals("nt:folder") || primaryType.equals("sling:Folder") || primaryType.equals("sling:OrderedFolder")) {
                        fileNames = findFilesWithExtension(rootNode.getPath()+ "/" +next.getName(), extension, fileNames, excludePaths, session);
                    }
                }
            }
        }
        catch(Exception e)
        {
          //Gobble: File doesn't exist.
        }

       return fileNames;

    }

    /**
     * Exact string match against each ";"-separated entry; a trailing slash or a descendant path
     * does not match, and a null list excludes nothing.
     */
    private static Boolean isPathExcluded(String path, String excludedPaths)
    {
        if(excludedPaths == null) {
            return false;
        }
        String[] excludedPathList = MiscUtils.split(excludedPaths, ";");
        for(String excludedPath: excludedPathList) {
            if(path.equals(excludedPath)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Depth-first copy of every dam:Asset and nt:file beneath topNode to disk, keeping each file's
     * path relative to baseRepoPath; other node types are skipped. A repository error ends the
     * walk of the current folder silently, and files already written stay on disk.
     */
    public static void copyDirToDisk(String baseRepoPath, Node topNode, String diskBasePath )
    {
        try
        {
            NodeIterator itr = topNode.getNodes();
            String primaryType = "";
            Node node = null;
            while(itr.hasNext())
            {
                node = itr.nextNode();
                primaryType = node.getProperty("jcr:primaryType").getString();

                // Failures inside copyFileToDisk are logged there and do not stop the walk.
                if(primaryType.equals("dam:Asset") || primaryType.equals("nt:file"))
                {
                    FileUtils.copyFileToDisk(baseRepoPath, node, diskBasePath);
                }
                else if(primaryType.equals("sling:OrderedFolder") ||
                        primaryType.equals("nt:folder") ||
                        primaryType.equals("sling:Folder"))
                {
                    copyDirToDisk(baseRepoPath, node, diskBasePath);
                }
            }
        }
        catch(RepositoryException re)
        {
            return;
        }
    }


    /**
     * Writes the node's binary to diskBasePath joined with the part of the node path that
     * PathUtils.getRelativePath computes against baseRepoPath, replacing any existing file there.
     */
    public static void copyFileToDisk(String baseRepoPath, Node node, String diskBasePath )
    {
        InputStream content  = null;
        try
        {
            // A null result means there is no binary to copy; the exception thrown below is caught
            // and logged as a warning.
            Node contentNode = getContentNode(node);
            if(contentNode == null)
            {
                throw new Exception ("Unable to get binary stream for " + node.getPath());
            }

            content = contentNode.getProperty("jcr:data").getBinary().getStream();

            String fullRepoPath = node.getPath();
            String relPath = PathUtils.getRelativePath(baseRepoPath, fullRepoPath);

            // Parent directories are created first because Files.copy does not create them.
            String diskFullPath = FilenameUtils.concat(diskBasePath, relPath);
            (new File(Paths.get(diskFullPath).getParent().toString())).mkdirs();

            // Files.copy without options fails when the target exists, so the old file is removed
            // first.
            Files.deleteIfExists(Paths.get(diskFullPath));
            Files.copy(content, Paths.get(diskFullPath));

        }
        catch (Exception e)
        {
            log.warn("Error: copying files to disk", e);
        }
        finally
        {
            // Closing in finally releases the binary stream on both success and failure.
            MiscUtils.silentCloseInputStream(content);
        }
    }

    /**
     * Walks dir recursively, uploading each ".dita" and ".ditamap" file to repoBasePath plus its
     * path relative to diskBasePath, and appending a validation report for each to
     * validationBuffer. An existing asset gets a new revision and a replaced original rendition
     * when createRev is true; otherwise NodeUtils.createAssetWithIdUpdateEnabled is called and the
     * creation counted. Only the outermost call passes isTopFolder=true: it writes the report
     * header and performs the final save and counter reset, while recursive calls pass false.
     */
    public static void copyDitaFilesToServer(File dir, String diskBasePath,
                                      String repoBasePath,
                                      ResourceResolver resourceResolver,
                                      boolean createRev,
                                      boolean isTopFolder,
                                      StringBuffer validationBuffer,
                                      SaxParser parser)
    {

        // A missing directory adds nothing to the buffer, not even the header, and triggers no
        // save.
        if(!dir.exists()) {
            return;
        }

        Session session = resourceResolver.adaptTo(Session.class);

        if(isTopFolder) {
            validationBuffer.append(ls
                    + "================================================================"
                    + ls
                    + "UPLOADING AND VALIDATING OUTPUT FILES"
                    + ls
                    + "================================================================");
        }

        if (dir.isDirectory()) {
            // dir.list() returns null on an I/O error; in that case no children are processed.
            if(dir.list() != null)
            {
                for (String childFileName : dir.list()) {
                    File child = new File(dir, childFileName);
                    if(child.isFile())
                    {
                        // Other files in the output tree are neither validated nor uploaded.
                        if(childFileName.endsWith(".dita") || childFileName.endsWith(".ditamap")) {
                            try {
                                String fullPath = child.getAbsolutePath();
                                String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);
                                // Disk separators are converted so the result is a repository path
                                // using "/".
                                String ditaAssetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));
                                // Validation runs before the upload and its failures are only
                                // reported; the file is uploaded either way.
                                logValidationResults(child, ditaAssetPath, session, validationBuffer, parser);
                                InputStream content = new FileInputStream(child.getAbsolutePath());
                                Resource resource = resourceResolver.getResource(ditaAssetPath);
                                // Revisioning applies only to an asset that already exists and
                                // only when createRev is set; every other case takes the create
                                // path.
                                if(resource != null && createRev == true) {
                                    Asset asset = resource.adaptTo(Asset.class);
                                    asset.createRevision("", "");
                                    asset.addRendition("original", content, "application/xml");
                                } else {
                                    NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, content, "application/xml", false, resourceResolver);
                                    uploadCount++;
                                    // Intermediate save on every 1000th creation, counted across
                                    // the whole tree including subfolders. For example 2500
                                    // creations save at 1000 and 2000, and the remaining 500 are
                                    // saved by the top-level save below.
                                    if(uploadCount%1000==0){
                                        session.save();
                                    }
                                }
                            } catch(Exception e) {
                              // A failure for one file is recorded and the loop continues with the
                              // next file.
                              validationBuffer.append(ls + "Failed while uploading output file "+ child.getName());
                            }                                
                        }
                    }
                    else
                    {
                        copyDitaFilesToServer(new File(dir, childFileName), diskBasePath, repoBasePath, resourceResolver, createRev, false, validationBuffer, parser);
                    }
                }
            }
        }
        // Only the outermost call commits, so revisions and anything created since the last
        // intermediate save are persisted here once for the whole tree.
        if(isTopFolder) {
            try {
                session.save();
                // The counter is reset only after a successful save; if the save throws, it keeps
                // its value into the next run.
                uploadCount = 0;
            } catch(Exception e) {
                log.warn("Error: saving uploaded output files", e);
                validationBuffer.append(ls + "Failed while saving uploaded output files");
            }
        }   
    }
    
    /**
     * Parses the file with the shared parser, collecting the title through TitleParser and errors
     * through ValidateHandler, then writes one success line, or a failure line followed by one
     * indented line per reported error. handler.getMessage() is read as a JSON array of objects
     * with type, line, column and message, and an empty array means the file is valid. Any parse
     * or JSON error is reported as a single failure line.
     */
    private static void logValidationResults(File child,String ditaAssetPath, Session session, StringBuffer validationBuffer, SaxParser parser) {
        try {
            ValidateHandler handler = new ValidateHandler(true, true, false);               
            TitleParser tp = new TitleParser();
            // Handlers are replaced on the passed-in parser for every file, so the parser holds
            // this file's handlers until the next call.
            parser.setContentHandler(tp);
            parser.setErrorHandler(handler);
            InputStream content = new FileInputStream(child.getAbsolutePath());
            parser.parse(content);
            String title = tp.getTitle();
            String message = handler.getMessage();
            JSONArray jsonarray = new JSONArray(message);
            if(jsonarray.length() == 0) {
                validationBuffer.append(ls + "Validation results for output file " + child.getName() + " titled '" + title + "' : Validation Successful.");
            } else {
                validationBuffer.append(ls + "Validation results for output file " + child.getName() + " titled '" + title + "' : Validation Failed.");
                for(int i = 0; i< jsonarray.length() ; i++){
                     JSONObject jsonobject = jsonarray.getJSONObject(i);
                     validationBuffer.append(ls + "\t\t" + jsonobject.getString("type")+" at line "+ jsonobject.getInt("line") + ", column "+ jsonobject.getInt("column") + " : "+ jsonobject.getString("message")); 
                }
            }
        } catch(Exception e) {
            validationBuffer.append(ls + "Failed while logging validation results for output file " + child.getName());
        }
    }

    /**
     * Returns the node holding jcr:data: the node's own jcr:content when it carries the data, as
     * for an nt:file, else the jcr:content of the DAM original rendition; null when neither exists
     * or the repository fails.
     */
    public static Node getContentNode(Node node)
    {
        try
        {
            if(node.hasNode("jcr:content"))
            {
                if(node.getNode("jcr:content").hasProperty("jcr:data"))
                {
                    return node.getNode("jcr:content");
                }
                else if(node.hasNode("jcr:content/renditions/original/jcr:content"))
                {
                    return node.getNode("jcr:content/renditions/original/jcr:content");
                }
            }
            return null;
        }
        catch(RepositoryException e)
        {
            return null;
        }
    }


    /**
     * Returns the stored title for an existing node, the base name without extension for a path
     * that does not exist (for example "/x/y/guide.ditamap" gives "guide"), and null for a null
     * path or a repository error.
     */
    public static String getDocumentTitle(String path, Session session)
    {
        try
        {
            if(path == null)
            {
                return null;
            }
            if(session.nodeExists(path))
            {
                Node node = session.getNode(path);
                return getDocumentTitle(node);
            }
            else
            {
                return FilenameUtils.getBaseName(path);
            }
        }
        catch(RepositoryException e)
        {
            log.warn("Error: Failed to get document title for {}", path, e);
            return null;
        }
    }

    /**
     * Uses the fmditaTitle property on jcr:content when it is present and non-empty, otherwise the
     * node name without extension; returns null on a repository error.
     */
    public static String getDocumentTitle(Node node)
    {
        try
        {
            if(node.hasNode("jcr:content") &&
                    (node.getNode("jcr:content").hasProperty("fmditaTitle")))
            {
                String title =  NodeUtils.getStringProperty(node.getNode("jcr:content"), "fmditaTitle", "");
                return (title.equals("")) ?
                        PathUtils.getNodeNameWithoutExtension(node.getPath()) : title;
            }
            else
            {
                return PathUtils.getNodeNameWithoutExtension(node.getPath());
            }
        }
        catch(RepositoryException e)
        {
            return null;
        }
    }

    /**
     * Extracts zipFile into outputFolder after force-deleting everything already in that folder,
     * and returns false on any I/O failure or when a directory cannot be created. Entries whose
     * names have no extension are created as directories and all others are written as files; for
     * example "images/" becomes a directory while "topics/a.dita" is written as a file.
     */
    public static boolean unZipIt(String zipFile, String outputFolder){

        boolean tmpRet = true;
        byte[] buffer = new byte[1024];

        try{

            File folder = new File(outputFolder);
            if(!folder.exists()){
                folder.mkdirs();
            } else {
                // Existing contents, subfolders included, are removed so the folder holds only
                // this archive's entries afterwards.
                for (File file: folder.listFiles())
                {
                    FileDeleteStrategy.FORCE.delete(file);
                }
            }

            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = zis.getNextEntry();

            while(ze!=null){

                String fileName = ze.getName();
                // Every entry path is checked against outputFolder before anything is created for
                // it.
                File newFile = newZipEntryFile(outputFolder, fileName);

                // removeExtension leaves the name unchanged only when it has no extension, which
                // is how directory entries are detected here.
                String tmpCheckFN = FilenameUtils.removeExtension(fileName);
                if (tmpCheckFN.equalsIgnoreCase(fileName)) {
                    if ( !newFile.exists()) {
                        log.info("Create dir " + newFile.getAbsolutePath());
                        boolean success = newFile.mkdirs();
                        if ( !success) {
                            log.warn("Error: Could not create directory for {}",fileName);
                            return false;
                        }
                    }
                }
                else
                {
                    log.debug("file unzip : "+ newFile.getAbsoluteFile());

                    //create all non exists folders
                    //else you will hit FileNotFoundException for compressed folder
                    new File(newFile.getParent()).mkdirs();

                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    // read returns data only up to the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                }
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();
            log.info("Done Unzipping the file");

        }catch(IOException ex){
            // false also covers an entry rejected by newZipEntryFile; files written before the
            // failure remain on disk.
            tmpRet = false;
           ex.printStackTrace();
        }

        return tmpRet;
    }

    /**
     * Extracts every entry of the archive into destDir as a file, creating parent folders as
     * needed. Unlike unZipIt it does not clear destDir first and returns nothing; an I/O failure
     * is only logged, so the caller cannot tell a partial extraction from a complete one.
     */
    public static void unpack(File sourceIDML, File destDir) {
        if(!destDir.exists()) {
            destDir.mkdirs();
        }
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fips = new FileInputStream(sourceIDML);
            ZipInputStream zis = new ZipInputStream(fips);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();

                // Entry paths are checked the same way as in unZipIt before anything is written.
                File newFile = newZipEntryFile(destDir.getPath(), fileName);
                log.info("Unzipping to " +newFile.getAbsolutePath());
                new File(newFile.getParent()).mkdirs();
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
                fos.close();
            }
            zis.closeEntry();
            fips.close();
        } catch (IOException e) {
            log.warn("Error: IO Exception while unzipping the IDML file ",e);
        }
    }

    /**
     * Resolves entryName under baseDir and throws IOException when the canonical result is neither
     * baseDir itself nor inside it. Canonical paths collapse "..", so with baseDir "/tmp/out" the
     * entry "a/../b.xml" resolves to "/tmp/out/b.xml" and is accepted, while "../b.xml" resolves
     * to "/tmp/b.xml" and is rejected.
     */
    private static File newZipEntryFile(String baseDir, String entryName) throws IOException
    {
        File target = new File(baseDir + File.separator + entryName);
        String basePath = new File(baseDir + File.separator).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as "/tmp/outside" from passing the prefix
        // test for "/tmp/out".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }

    /**
     * True when the resolver returns a resource for assetPath; either outcome is logged only at
     * debug level.
     */
    public static boolean checkIfExists(String assetPath, ResourceResolver resourceResolver)
    {
        boolean flag = false;
        Resource resource = resourceResolver.getResource(assetPath);
        if (resource == null) {
            log.debug("Requested resource : {} does not exist", assetPath);
            flag = false;
        }
        else
        {
            log.debug("Requested resource : {} exists", assetPath);
            flag = true;
        }
        return flag;
    }

    /**
     * Maps the extension of assetPath, compared case-insensitively, to a MIME type string; unknown
     * extensions and paths without one give "". For example "Logo.JPEG" gives "image/jpg" and
     * "notes.md" gives "".
     */
    public static String getMediaFileType(String assetPath)
    {
        String fileType = "";
        String fileExtension = FilenameUtils.getExtension(assetPath);

        if("eps".equalsIgnoreCase(fileExtension) || "ps".equalsIgnoreCase(fileExtension) || "ai".equalsIgnoreCase(fileExtension))
        {
            fileType =  "application/postscript";
        }
        else if("png".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/png";
        }
        else if("jpg".equalsIgnoreCase(fileExtension) || "jpeg".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/jpg";
        }
        else if("gif".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/gif";
        }
        else if("image".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/s7asset";
        }
        else if("3gp".equalsIgnoreCase(fileExtension))
        {
            fileType = "video/3gpp";
        }
        else if("aiff".equalsIgnoreCase(fileExtension))
        {
            fileType = "audio/x-aiff";
        }
        else if("avi".equalsIgnoreCase(fileExtension))
        {
            fileType = "video/x-msvideo";
        }
        else if("bmp".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/bmp";
        }
        else if("css".equalsIgnoreCase(fileExtension))
        {
            fileType = "text/css";
        }
        else if("doc".equalsIgnoreCase(fileExtension))
        {
            fileType = "application/msword";
        }
        else if("pict".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/x-pict";
        }
        else if("tif".equalsIgnoreCase(fileExtension) ||"tiff".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/tiff";
        }
        else if("svg".equalsIgnoreCase(fileExtension))
        {
            fileType = "image/svg+xml";
        }
        else if("txt".equalsIgnoreCase(fileExtension))
        {
            fileType = "text/plain";
        }
        return fileType;
    }

    /**
     * The whole path is lower-cased before the extension is taken, so "Guide.DITA" is looked up in
     * XmlGlobals.DITA_FILE_EXTENSIONS as "dita".
     */
    public static boolean isDitaAsset(String path){
        return XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path.toLowerCase()));
    }
}
