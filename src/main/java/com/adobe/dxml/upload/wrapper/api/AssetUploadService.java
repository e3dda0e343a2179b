/*
 * Writes an uploaded asset into the repository at folder plus file name, choosing among four
 * outcomes. The file's base name must first pass the import node-name check. An existing node at
 * the path is then overwritten unless it is locked. Otherwise, in UUID mode, a conflict reported
 * by ImportServlet either moves a file or redirects the overwrite to the conflict's new path; with
 * no conflict, a new file is created. The create, overwrite and move helpers delegate to
 * ImportServlet and rewrap any failure as RepositoryException, and uploadFile returns a path
 * chosen per branch.
 */
package com.adobe.dxml.upload.wrapper.api;

import com.adobe.dxml.upload.wrapper.api.dto.AssetMoveDto;
import com.adobe.dxml.upload.wrapper.api.dto.AssetUploadDto;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.mime.MimeTypeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = AssetUploadService.class)
@Properties(value = {
        @Property(name = "service.description", value = "Uploads an asset to AEM. If an asset is already present then reuploads it"),
        @Property(name = "service.vendor", value = "Adobe")
})

public class AssetUploadService {
    private final static Logger LOG = LoggerFactory.getLogger(AssetUploadService.class);
    // Overwrite mode passed to ImportServlet.overwrite on every overwrite made here.
    public static final String OVERWRITE_DEFAULT_OPTION = "OVERWRITENOVERSION";
    // Passed as createRev to moveFile for conflict moves.
    public static final boolean MOVE_DEFAULT_VERSION = false;

    @Reference MimeTypeService mimeTypeService;

    @Reference ConfigManagerUtil configManager;

    @Reference private SanitizeNodeName sanitizeNodeName;

    public AssetUploadService() {
    }

    public String uploadFile(AssetUploadDto assetUploadDto, ResourceResolver resolver) throws IllegalAccessException, IOException, RepositoryException, DxmlInvalidResourceException {

        LOG.debug("starting to upload file {}", assetUploadDto.getPath());
        Session session = resolver.adaptTo(Session.class);
        ResourceFactory factory = ResourceFactory.getInstance(session);
        String mimeType = mimeTypeService.getMimeType(assetUploadDto.getFileName());
        String fileName = FilenameUtils.getBaseName(assetUploadDto.getFileName());

        // Files whose extension is in DITA_FILE_EXTENSIONS get application/xml, whatever the MIME
        // service returned. The MIME type is used only when a new file is created.
        if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetUploadDto.getFileName()))) {
            mimeType = "application/xml";

        }

        // Only the base name is validated, so for a name like topic.dita the check sees topic. A
        // failure reaches the servlet as a 400.
        if (!ImportServletUtils.getInstance().isValidNodeNameForImport(fileName)) {
            throw new DxmlInvalidResourceException(assetUploadDto.getFileName() + " contains illegal characters");
        }

        LOG.debug("using mime type of the file {}", mimeType);

        // A node already at the path is overwritten in place. The lock check runs first, so a
        // locked file raises IllegalAccessException before any stream is opened.
        if (session.nodeExists(assetUploadDto.getPath())) {
            LOG.info("File {} exists moving to overwrite path", assetUploadDto.getPath());
            LOG.debug("fetching resource for the path {} ", assetUploadDto.getPath());

            if(isCurrentFileLocked(assetUploadDto.getPath(), session)) {
                throw new IllegalAccessException(" Current file is lockedand cannot be overwritten");
            }

            LOG.debug("overwriting the file with path {} ", assetUploadDto.getPath());
            overwriteExistingFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), factory, session, resolver);
            return assetUploadDto.getPath();

        }

        LOG.info("File {} does not exist moving to check if it is guid conflict ", assetUploadDto.getPath());
        // Reached only when nothing exists at the requested path. Outside UUID mode this always
        // reports no conflict, which leads to a fresh create.
        AssetMoveDto assetMoveDto = isGuidConflict(assetUploadDto.getPath(), session);

        if (assetMoveDto.isConflict()) {

            // Passes the DTO's original and new paths to moveFile, as its newPath and nodePath
            // parameters, together with the uploaded content, and returns the original path.
            if(assetMoveDto.isShouldMove()) {

                LOG.info("File {} should be moved to {} ", assetMoveDto.getNewPath(), assetMoveDto.getOriginalPath());
                moveFile(assetMoveDto.getOriginalPath(), assetMoveDto.getNewPath(), factory, session, MOVE_DEFAULT_VERSION,
                        resolver, getDataStream(assetUploadDto), ImportServletUtils.getInstance().getValueOfCreateVersionConfig());
                return assetMoveDto.getOriginalPath();

            } else {

                LOG.info("File {} should be overwritten  at {} ", assetMoveDto.getOriginalPath(), assetMoveDto.getNewPath());
                // Rewrites the DTO's path so that the overwrite and the returned value both use
                // the DTO's new path instead of the requested one.
                assetUploadDto.setPath(assetMoveDto.getNewPath());
                overwriteExistingFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), factory, session, resolver);
                return assetUploadDto.getPath();

            }
        } else {

            LOG.info("File {} should be created fresh  at {} ", assetUploadDto.getPath());
            createNewFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), mimeType, resolver);
            return assetUploadDto.getPath();
        }

    }

    /**
     * Uses the data field or the MultiPart file field and returns a inputstream
     * @param assetUploadDto
     * @return
     * @throws IOException
     */
    public InputStream getDataStream(AssetUploadDto assetUploadDto) throws IOException {

        // The fileData text takes precedence over the multipart file; the text is read as UTF-8
        // and re-encoded as UTF-8 bytes. uploadFile calls this once, in whichever branch it takes.
        if (assetUploadDto.getDataParam() != null) {
            LOG.debug("using data field from the request");
            String data = assetUploadDto.getDataParam().getString(StandardCharsets.UTF_8.toString());
            return IOUtils.toInputStream(data, StandardCharsets.UTF_8.toString());

        } else {
            LOG.debug("using file from the input");
            // Relies on the servlet having rejected requests where both fileData and file are
            // null.
            return assetUploadDto.getFile().getInputStream();

        }
    }

    /**
     * checks if current file lock can be overriden
     * @param nodePath
     * @param session
     * @return true if cannot overriden else false
     */
    public boolean isCurrentFileLocked(String nodePath, Session session) {

        // Returns true only when the node is locked and configuration does not allow a checked-out
        // file to be overwritten. If overwriting is allowed, a locked file is still overwritten.
        if (ImportServletUtils.getInstance().isCurrentFileLocked(nodePath, session, true) && !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()) {
            return true;
        }

        return false;
    }

    /**
     * Checks for config option for moving the exisiting file to new location
     * @return
     */
    public boolean moveFileToNewLocation(){
        // Reads uuid.duplicate.move.old and defaults to true when the configuration gives no
        // value.
        return PropertiesUtil.toBoolean(configManager.getConfig("uuid.duplicate.move.old"),true);
    }

    /**
     * overwrites the exisitng file
     *
     * @param nodePath
     * @param dataStream
     * @param factory
     * @param session
     * @param resolver
     * @throws RepositoryException
     */
    public void overwriteExistingFile(String nodePath, InputStream dataStream, ResourceFactory factory, Session session, ResourceResolver resolver) throws RepositoryException {
        try {
            // Versioning follows the create-version configuration, which is read on each call.
            ImportServlet.overwrite(nodePath, dataStream , factory, session, resolver, OVERWRITE_DEFAULT_OPTION, ImportServletUtils.getInstance().getValueOfCreateVersionConfig());
        } catch (Exception e) {
            LOG.warn(" unable to overwrite existing file ", e);
            // Any failure, checked or not, is rewrapped as RepositoryException so callers see one
            // checked type. The servlet answers it with 400.
            throw  new RepositoryException(e);
        }
    }

    /**
     * creates a new file
     *
     * @param nodePath
     * @param dataStream
     * @param mimeType
     * @param resolver
     * @throws RepositoryException
     */
    public void createNewFile(String nodePath, InputStream dataStream,  String mimeType, ResourceResolver resolver) throws RepositoryException {
        try {
            ImportServlet.create(nodePath, dataStream, mimeType, resolver);
        } catch (Exception e) {
            LOG.warn(" unable to create existing file ", e);
            throw  new RepositoryException(e);
        }
    }

    /**
     * creates a newfile and moves the original node to new location
     * @param newPath
     * @param nodePath
     * @param factory
     * @param session
     * @param createRev
     * @param resolver
     * @throws RepositoryException
     */
    public void moveFile(String newPath, String nodePath, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, InputStream inputStream, Boolean createVersionOfUploadedFile) throws RepositoryException {

        try {
             // createRev and createVersionOfUploadedFile are passed straight through; uploadFile
             // supplies MOVE_DEFAULT_VERSION and the create-version configuration.
             ImportServlet.move(newPath,nodePath, factory, session, createRev,resolver, inputStream, createVersionOfUploadedFile);
        } catch (Exception e) {
            LOG.warn(" unable to create existing file ", e);
            throw  new RepositoryException(e);
        }
    }

    /**
     * checks if file  guid conflict and return true along with the path for move or overwrite
     * @param nodePath
     * @param session
     * @return
     */
    public AssetMoveDto isGuidConflict(String nodePath, Session session) {

        // Conflicts are looked for only in UUID mode, and isValidForCreation signals one by
        // throwing UUIDExistsException.
        if (Environment.isUUID()) {
            LOG.debug("Checking if a similar file exists {} ",nodePath );

            try {
                ImportServlet.isValidForCreation( nodePath,session);

            } catch (UUIDExistsException e) {

                // A move is chosen only when the exception marks the other file movable and the
                // move configuration is on. The last argument marks the result as a conflict.
                return new AssetMoveDto( nodePath, e.otherpath, e.isMovable && moveFileToNewLocation(), true );

            } catch (Exception e) {
                // Any other failure is logged and treated as no conflict, falling through to the
                // default result.
                LOG.warn("Error in checking conflicts ", e.getMessage());
                LOG.debug("Error in checking conflicts ", e);
            }

        }

        // The no-conflict result: an empty other path with both flags false.
        return new AssetMoveDto( nodePath, "", false, false);
    }



    /**
     * {@link MimeTypeService} using here
     */
    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    protected void unbindMimeTypeService(MimeTypeService mimeTypeService) {
        // Clears only when the departing service is the one held, so a later bind is not undone.
        // The other unbind methods follow the same rule.
        if (this.mimeTypeService == mimeTypeService) {
            this.mimeTypeService = null;
        }
    }

    /**
     * {@link com.adobe.fmdita.service.ConfigManagerUtil } using here
     */
    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(ConfigManagerUtil configManager) {
        if (this.configManager == configManager) {
            this.configManager = null;
        }
    }


    /**
     * {@link SanitizeNodeName} using here
     */
    protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
        if( this.sanitizeNodeName == sanitizeNodeName ){
            this.sanitizeNodeName = null;
        }
    }

}
