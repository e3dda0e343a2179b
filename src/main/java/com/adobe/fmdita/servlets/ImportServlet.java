/*
 * Sling servlet at /bin/fmdita/import that takes multipart file uploads into a target folder. It
 * runs in one of two modes. It can report which uploaded non-DITA files match existing assets by
 * SHA-1. Otherwise it imports each file part. doPost handles one request at a time under
 * requestLock and resets three static lists that the static helpers also write to: unresolved
 * conflicts, queued creations and errors. Each file is routed by Environment.isUUID() and the
 * state of any existing node to one of three handlers. Each handler either queues a FileImportItem
 * or throws UUIDExistsException. Such a conflict is resolved at once by overwrite or move when the
 * request supplies a matching option, and is otherwise collected. If any conflict stays
 * unresolved, the response is 409 and nothing queued is created. If not, every queued item goes
 * through create. In UUID mode, create holds mutex while it validates, creates the asset and runs
 * a chain of post-process steps.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.CORChainException;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.FileImportItem;
import com.adobe.fmdita.uuid.concrete.FileImportItemError;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.mime.MimeTypeService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to handle the import of new assets.
 */

@SlingServlet(paths = "/bin/fmdita/import", metatype = false)
public class ImportServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory
            .getLogger(ImportServlet.class);

    /**
     * Lock shared by both create variants in UUID mode, so that the UUID collision check, the
     * asset creation and the post-process chain of one caller never interleave with those of
     * another.
     */
    public static final Object mutex = new Object();

    ///////CONSTANTS USED FOR SUPPORTING CONFLICTS//////
    public static final String OVERWRITE_OP = "OVERWRITE";
    /**
     * Accepted only as the resolutionuuid value, and acted on only when the conflict's isRefAGuid
     * flag is set.
     */
    public static final String MOVE_OP = "MOVE";

    //subop for overwrite, Supports versioning of original file and no-versioning of orignal file case
    public static final String OVERWRITE_NOVERSION = "OVERWRITENOVERSION";
    /**
     * Only OVERWRITE_VERSION makes a name-conflict overwrite save a revision of the existing file
     * before it writes. With OVERWRITE_NOVERSION the file is written in place without one.
     */
    public static final String OVERWRITE_VERSION = "OVERWRITEVERSION";
    ///////////////////////////////////////////////////

    public static final String KEEPBOTH_OP = "KEEPBOTH";

    public static final String BUILD_TYPE = "buildtype";
    /**
     * Used as a response header name; its value is the "true" or "false" string from
     * getValueOfCreateVersion.
     */
    public static final String CREATEVERSION = "createversion";
    public static final String CANOVERWRITE = "canoverwrite";

    //status code for defining what to display on browser for locked files
    public static final String FILE_CHECKEDOUT_CODE = Integer.toString(401);
    /**
     * These are stored as the reason string of a FileImportItemError, not as the HTTP status.
     * addToErrorneousList keeps "401" and turns any other message into "417".
     */
    public static final String GENERIC_ERROR_CODE = Integer.toString(417);

    /**
     * Static and shared across requests. doPost clears it under requestLock; it then holds only
     * conflicts the request gave no usable resolution option for.
     */
    private static List<UUIDExistsException> conflicts = new ArrayList<UUIDExistsException>();


    /**
     * Reassigned rather than mutated, because addToListOfCreateFiiles and the handlers return a
     * new copy that includes the added item.
     */
    private static List<FileImportItem> createFiles = new ArrayList<FileImportItem>();

    /**
     * Static error list that addToErrorneousList appends to from any caller, including overwrite
     * and createALlFiles. getListOfErrorList returns this same instance.
     */
    private static List<FileImportItemError> erroroneousFiles = new ArrayList<FileImportItemError>();

    /**
     * Serializes doPost, because the three static lists above belong to whichever request
     * currently holds this lock.
     */
    private static final Object requestLock = new Object();

    //supported conflict ops for UUID and name
    public static final List<String> UUID_CONFLICT_OPS = Arrays.asList(MOVE_OP,
            OVERWRITE_OP);

    /**
     * KEEPBOTH is enough on its own; OVERWRITE also needs one of OVERWRITE_CONFLICT_SUBOPS, as
     * isNameConflictResolution checks.
     */
    public static final List<String> NAME_CONFLICT_OPS = Arrays.asList(KEEPBOTH_OP,
            OVERWRITE_OP);

    public static final List<String> OVERWRITE_CONFLICT_SUBOPS = Arrays.asList(OVERWRITE_NOVERSION,
            OVERWRITE_VERSION);

    /**
     * Set and cleared through bindMimeTypeService and unbindMimeTypeService further down.
     */
    @Reference
    MimeTypeService mimeTypeService;

    @Reference
    ConfigManagerUtil configManager;


    @Reference
    private SanitizeNodeName sanitizeNodeName;


    /**
     * Reads the "uuid.regex" setting as a string array, defaulting to an empty array, and stores
     * it statically on ReferenceFactory, the factory whose getReference the methods below call.
     */
    @Activate
    protected void activate(Map<String, Object> properties) {
        String[] arr = PropertiesUtil.toStringArray(configManager
                .getConfig("uuid.regex"), new String[]{});
        ReferenceFactory.setUuidRegex(arr);
    }

    /**
     * Returns the live static list rather than a copy, so its contents change with the next
     * import.
     */
    public static List<FileImportItemError> getListOfErrorList() {
        return erroroneousFiles;
    }

    /**
     * send the arguments as MultipartFormData
     * each file part: its name is the file name under the folder, its content is the file
     * parameter folder; points to the folder to which the files are being imported
     * parameter operation; is "duplicates" to only report assets having the same content
     * parameter resolutionuuid: Is MOVE or OVERWRITE defined only for uuid conflict
     * parameter resolutionname: Is KEEPBOTH or OVERWRITE defined for name conflict
     * parameter overwritesubob: can be one of two values OVERWRITEVERSION or OVERWRITENOVERSION
     * parameter createRevisionuuid: true/false only for uuid conflict
     * parameter createRevisionOfUploadedFile: true/false, creates a version of the overwritten file
     */
    @Override
    public void doPost(final SlingHttpServletRequest request,
                          final SlingHttpServletResponse response) throws IOException {

        // The whole request, including the clearing of the static lists, runs inside this lock; a
        // second import waits here until the first has written its response.
        synchronized (requestLock) {
        try {
            conflicts.clear();
            erroroneousFiles.clear();
            createFiles.clear();


            ResourceResolver resolver = request.getResourceResolver();
            Session session = resolver.adaptTo(Session.class);
            String operation = request.getParameter("operation");
            String folder = request.getParameter("folder");

            if (!StringUtils.isBlank(operation) && operation.equals("duplicates")) {
                JSONArray result = new JSONArray();
                Map<String, RequestParameter[]> params = request.getRequestParameterMap();
                for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
                    RequestParameter[] pArr = pairs.getValue();
                    // Only the first value of each parameter name is considered.
                    RequestParameter param0 = pArr[0];

                    // Form fields such as folder and operation are skipped; only uploaded file
                    // parts are processed.
                    if (!param0.isFormField()) {
                        String name = param0.getName();
                        String path = folder + "/" + name;
                        // DITA assets are left out of the duplicate report entirely.
                        if (FileUtils.isDitaAsset(path)) {
                            continue;
                        }
                        InputStream inputStream = param0.getInputStream();
                        // Consumes the part's stream to hash it; nothing is written to the
                        // repository in this mode.
                        List<String> duplicates = detectDuplicateAssets(path, inputStream, session);
                        if (!duplicates.isEmpty()) {
                            JSONArray jsonDup = new JSONArray();
                            jsonDup.put(name);
                            jsonDup.put(new JSONArray(duplicates));
                            result.put(jsonDup);
                        }
                    }
                }
                // Body is an array of pairs, each holding the uploaded name and an array of
                // existing paths with the same content. For example, [["a.png",["/x/b.png"]]].
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(result.toString());
                response.setStatus(200);

            } else {
                String optionUUID = request.getParameter("resolutionuuid");
                String optionName = request.getParameter("resolutionname");
                String optionOverwrite = request.getParameter("overwritesubob");

                // Any value other than exactly "true", including an absent parameter, gives false.
                // The same applies to the next flag.
                Boolean createRevUUID = request.getParameter("createRevisionuuid") != null ? request
                        .getParameter("createRevisionuuid").equals("true") : false;


                //IF THIS FLAG IS TRUE, WE CREATE VERSIONING OF THE FILES GETTING IMPORTED IN THE SYSTEM
                Boolean createVersionOfUploadedFile = request.getParameter("createRevisionOfUploadedFile") != null ? request.getParameter("createRevisionOfUploadedFile").equals("true") : false;


                // Passed down to the overwrite paths, where DITA files are rewritten through
                // ref.accept(factory).
                ResourceFactory factory = ResourceFactory.getInstance(
                        session);

                Map<String, RequestParameter[]> params = request.getRequestParameterMap();

                for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
                    RequestParameter[] pArr = pairs.getValue();
                    RequestParameter param0 = pArr[0];
                    if (!param0.isFormField()) {
                        String name = param0.getName();
                        InputStream inputStream = param0
                                .getInputStream();
                        String path = folder + "/" + name;
                        String fileName = FilenameUtils.getBaseName(name);
                        // The MIME type comes from the file name, and any extension in
                        // XmlGlobals.DITA_FILE_EXTENSIONS is forced to application/xml.
                        String mimeType = mimeTypeService.getMimeType(name);
                        if (XmlGlobals.DITA_FILE_EXTENSIONS
                                .contains(FilenameUtils.getExtension(name))) {
                            mimeType = "application/xml";
                        }

                        // Built from the target path alone. The handlers below branch on whether
                        // it comes back as a PathReference or a UuidReference.
                        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
                        Node nodeInit = null;
                        try {

                            // Only the base name is validated, so a name whose extension holds odd
                            // characters still passes this check.
                            if (!ImportServletUtils.getInstance().isValidNodeNameForImport(fileName)) {
                                throw new DxmlInvalidResourceException(name + " contains illegal characters");
                            }

                            if (session.nodeExists(path)) {
                                nodeInit = session.getNode(path);
                            } else {
                                log.debug("node with path {} does not exist", path);
                            }


                            //will eventually end with the else case and save the file in jcr as-is
                            //just like guid=false case
                            if (!Environment.isUUID()) {
                                // Non-UUID mode. Whatever happens to exist at the path, the file
                                // is decided only by handleNonGuidFiles.
                                createFiles = handleNonGuidFiles(ref, session
                                        , path, folder, inputStream, mimeType, createFiles);
                            } else if (nodeInit != null && Environment.isUUID() && ImportServletUtils.getInstance().isNodeWithNoUuid(nodeInit)) {
                                // UUID mode with an existing node at the same path that has no
                                // UUID. The node is queued again so that create can add the UUID
                                // post-processing.
                                createFiles = handleFileInGuidWithNoUUID(ref, session, path, folder, inputStream, mimeType, createFiles, nodeInit, resolver);
                            } else {
                                // UUID mode for a new path, or for an existing node that already
                                // has a UUID; this may throw a conflict.
                                createFiles = handleGuidFiles(ref, session, path, folder, inputStream, mimeType, createFiles);
                            }


                        } catch (UUIDExistsException e) {
                            // Requires a reference that is a UUID and a resolutionuuid of MOVE or
                            // OVERWRITE. That resolution writes to the repository right now, not
                            // after the loop.
                            if (isGuidConflictResolution(optionUUID, e)) {
                                log.debug("resolve guid conflict for {}", e.path);
                                resolveGuidConflict(optionUUID, e, inputStream, factory, session, createRevUUID, resolver, folder, createVersionOfUploadedFile);
                            } else if (isNameConflictResolution(optionName, optionOverwrite, e)) {
                                log.debug("resolve name conflict for {}", e.path);
                                createFiles = resolveNameConflict(optionName, optionOverwrite, e, inputStream, factory, session, resolver, folder, mimeType, createFiles, createVersionOfUploadedFile);
                            } else {
                                // Unresolved conflicts are kept for the 409 response. Any queued
                                // creations are then dropped, but resolutions already done above
                                // stay in place.
                                conflicts.add(e);
                            }
                        } catch (DxmlInvalidResourceException e) {
                            String erroneousPath = folder + "/" + name;
                            addToErrorneousList(erroneousPath, e.getMessage());
                            log.warn("Error: in importservlet", e);
                        } catch (Exception e) {
                            // Any other failure is recorded with reason "417", unless its message
                            // is exactly "401".
                            String erroneousPath = folder + "/" + name;
                            addToErrorneousList(erroneousPath, e.getMessage());
                            log.warn("Error: in importservlet", e);
                        }
                    }

                }

                // One unresolved conflict is enough to skip every queued creation for the whole
                // request.
                if (conflicts.size() != 0) {
                    Gson gson = new Gson();
                    response.setStatus(409);

                    response.setContentType("application/json;charset=utf-8");
                    response.setHeader(CREATEVERSION,getValueOfCreateVersion());
                    JSONArray arr = new JSONArray();
                    for (UUIDExistsException e : conflicts) {
                        JSONObject obj = new JSONObject();
                        obj.put("name", FilenameUtils.getName(e.path));
                        obj.put("otherpath", e.otherpath);
                        obj.put("uuid", e.uuid);
                        // isMovable is true only for collisions found by isValidForCreation;
                        // isRefAGuid tells the client whether the MOVE option can apply.
                        obj.put("isMovable", e.isMovable);
                        obj.put("isRefAGuid", e.isRefAGuid);
                        arr.put(obj);
                    }

                    response.getWriter().println(arr.toString());
                    response.getWriter().flush();

                } else {

                    if (createFiles.size() > 0) {
                        // Returns the same static list it appends to, so this assignment keeps the
                        // object the field already held.
                        erroroneousFiles = ImportServlet.createALlFiles(createFiles, resolver, erroroneousFiles);
                    } else {
                        log.debug("There are no new files to create");
                    }

                    // Errors from overwrites and creations are reported in the body, while the
                    // status set below is still 200.
                    if (erroroneousFiles.size() > 0) {

                        response.setContentType("application/json;charset=utf-8");
                        response.setHeader(CREATEVERSION, getValueOfCreateVersion());
                        JSONArray arr = new JSONArray();

                        for (FileImportItemError e : erroroneousFiles) {
                            JSONObject obj = new JSONObject();
                            obj.put("path", e.path);
                            obj.put("name", FilenameUtils.getName(e.path));
                            obj.put("reason", e.reason);
                            // For each error path, the owner of any lock on it is added so the
                            // client can show who holds a checked-out file.
                            obj.put("owner", ImportServletUtils.getInstance().getLockOwnerName(e.path, session, resolver));
                            arr.put(obj);
                        }

                        response.getWriter().println(arr.toString());
                        response.getWriter().flush();

                    }


                    response.setStatus(200);

                }
            }
        } catch (Exception e) {
            // Any failure outside the per-file handling, such as a write to the response, ends the
            // request with 400 and a DxmlApiError body.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Error in importing files");

            log.warn("Error: in importservelet {}", error, e);

            ResponseUtils.updateStatusOfResponse(response,
                    HttpServletResponse.SC_BAD_REQUEST, error.toString(),
                    "application/json;charset=utf-8");
        }
        }
    }

    /**
     * Converts the configuration flag into the header string that doPost sends with conflict and
     * error responses.
     */
    public static String getValueOfCreateVersion() {
        return ImportServletUtils.getInstance().getValueOfCreateVersionConfig() ? "true" : "false";
    }

    public static String getValueOfCanOverwrite() {
        return ImportServletUtils.getInstance().canCheckedFileBeOverwritten() ? "true" : "false";
    }


    /**
     * Creates the queued items one by one; a failure in one item does not stop the others.
     */
    public static List<FileImportItemError> createALlFiles(List<FileImportItem> createFiles, ResourceResolver resolver, List<FileImportItemError> erroroneousFiles) {
        log.debug("creating files which being imported for the first time");
        for (FileImportItem e : createFiles) {
            try {
                createFile(e, resolver);
            } catch (CORChainException ex) {
                // In non-UUID mode, create wraps a failing createAsset in CORChainException, so
                // this is recorded. In UUID mode the asset already exists when the chain fails, so
                // the error is only logged.
                if (!Environment.isUUID()) {
                    addToErrorneousList(e.path, ex.getMessage());
                }
                log.warn("Error: in importservlet during postprocess", ex);
            } catch (Exception ex) {
                addToErrorneousList(e.path, ex.getMessage());
                log.warn("Error: in importservlet", ex);
            }

        }
        return erroroneousFiles;
    }

    //cases if guid is true but some files being imported
    // or previously imported in the system is without the uuid
    public static List<FileImportItem> handleFileInGuidWithNoUUID(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder, InputStream inputStream, String mimeType, List<FileImportItem> createFiles, Node nodeInit, ResourceResolver resolver) throws Exception {

        // Adds the versionable mixin to the existing node before it is queued, so create then
        // rebuilds it with UUID post-processing.
        log.debug("node with path {} does not have postprocessing", path);
        // initializeVersionMixin
        new ImportServletUtils().addVersionableMixin(nodeInit, session);
        FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, true);
        createFiles = addToListOfCreateFiiles(createFiles, currentFileImport);

        return createFiles;
    }


    //if guid is false then this is how the file is imported
    public static List<FileImportItem> handleNonGuidFiles(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder, InputStream inputStream, String mimeType, List<FileImportItem> createFiles) throws Exception {

        log.debug("node with path {} is being processed via the normal route of paths", path);

        // A node in the same folder with a PathReference is a name conflict: no uuid, not movable,
        // not a UUID reference, so only the name options can resolve it. An existing node with any
        // other reference kind is neither queued nor reported.
        Node node = ref.getNode(session);
        if (node != null && node.getParent().getPath().equals(folder)) {
            if (ref instanceof PathReference) {
                throw new UUIDExistsException(node.getPath(), node.getPath(), null, false, false);
            }
        } else {
            // Queued with doesNotHaveUUIDProp set to true.
            FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, true);
            createFiles = ImportServletUtils.getInstance().addToListOfCreateFiiles(createFiles, currentFileImport);
        }

        return createFiles;
    }


    //if guid is true then this is the case to handle it from import, uses uuid reference
    public static List<FileImportItem> handleGuidFiles(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder, InputStream inputStream, String mimeType, List<FileImportItem> createFiles) throws Exception {

        log.debug("node with path {} is being processed via the normal route", path);

        // A node already at the target in this folder is a conflict. isRefAGuid is true only when
        // the reference is a UuidReference, which decides whether MOVE or OVERWRITE by UUID may
        // apply.
        Node node = ref.getNode(session);
        if (node != null && node.getParent().getPath().equals(folder)) {
            if (ref instanceof UuidReference) {
                throw new UUIDExistsException(node.getPath(), node.getPath(), UuidUtils.getUUIDFromNode(node), false, true);
            } else {
                throw new UUIDExistsException(node.getPath(), node.getPath(), UuidUtils.getUUIDFromNode(node), false, false);
            }
        } else if (Environment.isUUID()) {
            // For a new target, a UUID held by a node elsewhere throws a movable UUID conflict
            // here, before anything is queued.
            ImportServlet.isValidForCreation(path, session);
        }

        // Queued with doesNotHaveUUIDProp set to false.
        FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, false);
        createFiles = addToListOfCreateFiiles(createFiles, currentFileImport);

        return createFiles;
    }

    public static List<FileImportItem> addToListOfCreateFiiles(List<FileImportItem> list, FileImportItem val) {
        // Copies instead of appending, so callers must keep the returned list; the list passed in
        // is left unchanged.
        List<FileImportItem> updatedList = new ArrayList<FileImportItem>(list);
        updatedList.add(val);
        return updatedList;
    }


    public static void createFile(FileImportItem item, ResourceResolver resolver) throws Exception {
        // Both branches reach the six-argument create with a null reference and ignoreIfPresent
        // false, because the four-argument create delegates that way.
        if (item.doesNotHaveUUIDProp) {
            create(item.path, null, item.inputStream, item.mimeType, resolver, false);
        } else {
            create(item.path, item.inputStream, item.mimeType, resolver);
        }
    }

    public boolean isGuidConflictResolution(String option, UUIDExistsException e) {
        // A null option, or one outside MOVE and OVERWRITE, returns false, and so does a reference
        // that is not a UUID.
        if (e.isRefAGuid && (option != null && UUID_CONFLICT_OPS.contains(option))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: option OVERWRITE with subop null gives false, so the conflict is reported. Option
     * KEEPBOTH gives true whatever the subop is.
     */
    public Boolean isNameConflictResolution(String option, String subop, UUIDExistsException e) {
        if ((option != null && NAME_CONFLICT_OPS.contains(option))) {
            if (option.equals(OVERWRITE_OP)) {
                if (OVERWRITE_CONFLICT_SUBOPS.contains(subop)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }



    public void resolveGuidConflict(String option, UUIDExistsException e, InputStream inputStream, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, String folder, Boolean createVersionOfUploadedFile) throws Exception {
        // The caller reaches this only after isGuidConflictResolution has accepted the option, so
        // option is non-null here.
        switch (option) {
            case ImportServlet.OVERWRITE_OP:
                log.debug("performing overwrite for {}", e.otherpath);
                overwrite(e.otherpath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
                break;

            case ImportServlet.MOVE_OP:
                // A conflict that is not movable falls back to overwriting the existing file at
                // otherpath, in its own folder.
                if (!e.isMovable) {
                    log.info("Error: The file {} cannot be moved to the same folder as the current folder {} ", e.otherpath, folder);
                    overwrite(e.otherpath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
                    break;
                }
                log.debug("performing move for {}", e.otherpath);
                //MAKE SURE THE FILE IS PROPERLY CHECKED IN BEFORE WE DO THE MOVE
                new ImportServletUtils().addVersionableMixin(session.getNode(e.otherpath), session);

                String uniquename = FilenameUtils.getName(e.otherpath);
                String folderName = folder;
                // The existing file's name is made unique within the target folder, so the move
                // never lands on a node that already exists there.
                uniquename = NodeUtils.getUniqueNodeNameWithExtension
                        (session.getNode(folderName), uniquename);
                String new_path = folderName + "/" + uniquename;
                // Moves the existing node into the upload folder and then writes the uploaded
                // content over it, which keeps its identity.
                move(new_path, e.otherpath, factory, session, createRev, resolver, inputStream, createVersionOfUploadedFile);
                break;
            default:
                log.warn("option received as input {} as not supported for conflict guid", option);
                break;
        }
    }


    public List<FileImportItem> resolveNameConflict(String option, String overwriteSuboption, UUIDExistsException e, InputStream inputStream, ResourceFactory factory, Session session, ResourceResolver resolver, String folder, String mimeType, List<FileImportItem> createFiles, Boolean createVersionOfUploadedFile) throws Exception {
        switch (option) {
            case OVERWRITE_OP:

                log.debug("performing overwrite for {}", e.otherpath);
                // Takes the subop-aware overwrite; isNameConflictResolution has ensured the subop
                // is a known value.
                overwrite(e.otherpath, inputStream, factory, session, resolver, overwriteSuboption, createVersionOfUploadedFile);
                break;

            case KEEPBOTH_OP:
                log.debug("performing keep both for {}", e.otherpath);
                // Delegates to ImportServletUtils and returns the list it produces, since that
                // list may contain an extra queued item.
                createFiles = ImportServletUtils.getInstance().keepBothForNameConflict(e.otherpath, session, folder, resolver, inputStream, mimeType, createFiles);
                break;

            default:
                log.warn("option received as input {} as not supported for conflict name", option);
                break;
        }
        return createFiles;
    }

    public static void move(String destPath, String path, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, InputStream inputStream, Boolean createVersionOfUploadedFile)
            throws Exception {
        // If destPath is already taken, the content is written there without moving, and no
        // revision is created.
        if (session.nodeExists(destPath)) {
            try {

                overwrite(destPath, inputStream, factory, session, false, resolver, createVersionOfUploadedFile);
            } catch (Exception ex) {
                // On failure, the node at destPath is moved to path and the error is rethrown
                // wrapped in a plain Exception.
                if (session.nodeExists(destPath)) {
                    //need to revert move
                    move(destPath, path, session);
                }
                throw new Exception(ex);
            }
        } else {
            move(destPath, path, session);
            // Waits 100 ms after the workspace move before the overwrite writes the content.
            Thread.sleep(100);
            overwrite(destPath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
        }
    }

    public static void move(String destPath, String path, Session session)
            throws Exception {
        // Workspace.move acts on the persistent workspace directly, so it needs no session.save
        // and can't be undone with a session refresh.
        session.getWorkspace().move(path, destPath);
    }

    public static void addToErrorneousList(String path, String message) {
        // Case-insensitive match on "401"; any other message, null included, is stored as "417".
        if (FILE_CHECKEDOUT_CODE.equalsIgnoreCase(message)) {
            erroroneousFiles.add(new FileImportItemError(path, message));
        } else {
            erroroneousFiles.add(new FileImportItemError(path, GENERIC_ERROR_CODE));
        }
    }


    //version*--> overwriting means we create version for original file first
    public static void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session, ResourceResolver resolver, String overwriteSuboption, Boolean createVersionOfUploadedFile) throws Exception {


        //WE FIRST CHECK IF FILE BEING OVERWRITTEN IS NOT CHECKED OUT
        if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true) && !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()) {
            log.info("File is checked out and cannot be overwritten");
            addToErrorneousList(path, FILE_CHECKEDOUT_CODE);
        } else {
            //WE TAKE CARE OF CHECKED IN FILES HERE
            ImportServletUtils.getInstance().isCurrentFileLocked(path, session, false);


            //WE ONLY CREATE A REVISION OF THE ORIGINAL FILE FOR THE OVERWRITEVERSION SUBOPTION
            if (overwriteSuboption.equals(OVERWRITE_VERSION))
            {
                //WE CREATE A REVISION FOR THE ORIGINAL FILE
                log.debug("create version of orifinal file {}", path);
                // The revision of the existing content is made before the write below replaces it.
                ImportServletUtils.getInstance().createRevision(path, null, null, resolver, factory, session);
            }

            //OVEWRITTEN THE ORIGINAL FILE
            log.debug("overwrite file {}", path);
            // Dispatches to the four-argument overwrite, which picks the write route by file
            // extension.
            overwrite(path, inputStream, factory, session);



            //VERSION THE UPLOADED FILE WHEN REQUESTED
            if (createVersionOfUploadedFile) {
                log.debug("create version of overwrtiten file {}", path);
                // Records the uploaded content as a new version only after it has been written.
                ImportServletUtils.getInstance().addOverwriteCmd(path, session);
            }

        }
    }


    /**
     * Same flow as the subop variant, but a revision of the existing file depends on createRev
     * rather than on a subop. UUID conflict resolution and move use this one.
     */
    public static void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, Boolean createVersionOfUploadedFile)
            throws Exception {
        //WE FIRST CHECK IF FILE BEING OVERWRITTEN IS NOT CHECKED OUT
        if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true) && !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()) {
            log.info("File is checked out and cannot be overwritten");
            addToErrorneousList(path, FILE_CHECKEDOUT_CODE);
        } else {
            //WE TAKE CARE OF CHECKED IN FILES HERE
            ImportServletUtils.getInstance().isCurrentFileLocked(path, session, false);
            if (createRev) {
                //WE CREATE A REVISION FOR THE ORIGINAL FILE
                ImportServletUtils.getInstance().createRevision(path, null, null, resolver, factory, session);
            }

            //OVERWRITE THE FILE
            overwrite(path, inputStream, factory, session);
            if (createVersionOfUploadedFile) {
                log.debug("create version of overwrtiten file {}", path);
                ImportServletUtils.getInstance().addOverwriteCmd(path, session);
            }
        }

    }


    /**
     * DITA extensions are written through the visitor-built JcrResource, and nothing is written if
     * accept returns null. Other files go through JcrInputStreamWriter, then commit and
     * session.save. session.getNode throws if the path is missing.
     */
    public static void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session) throws Exception {
        String name = FilenameUtils.getName(path);
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(name))) {
            com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
            JcrResource resource = ref.accept(factory);
            if (resource != null) {
                resource.writeStreamToResource(inputStream);
            }
        } else {
            InputStreamWriter writer = new JcrInputStreamWriter(session.getNode(path));
            writer.write(inputStream);
            writer.commit();
            session.save();
        }
    }

    public static void create(String path, InputStream is, String mimeType,
                              ResourceResolver resolver) throws Exception {
        // Creates without a pre-known UUID reference and without skipping an existing node.
        create(path, null, is, mimeType, resolver, false);
    }

    public static void createForTemplates(String path, InputStream is, String mimeType,
                                          ResourceResolver resolver, AssetManagerFacade assetMgr) throws Exception {
        // Non-UUID mode creates the asset directly, without mutex or post-processing.
        if (!Environment.isUUID()) {
            assetMgr.createAsset(path, is, mimeType, true);
            return;
        }

        synchronized (mutex) {
            Session session = resolver.adaptTo(Session.class);
            // refresh(true) pulls in changes others have saved and keeps this session's pending
            // changes, so the collision check sees current data.
            session.refresh(true);
            isValidForCreation(path, session);

            // The asset exists from here on. A failure in the chain below is rethrown as
            // CORChainException without removing it.
            assetMgr.createAsset(path, is, mimeType, true);
            try {

                // Templates run only UUID generation and a save, not the DITA parsing and metadata
                // steps that create runs.
                COR<CORPostProcessPOJO> start = new CORUuidGeneration();
                start.setNextCOR(new CORSave());

                CORChain chain = new CORChain(new CORPostProcessPOJO(0, path, null, resolver.adaptTo(Session.class), resolver, null), start);
                chain.execute();

            } catch (Exception e) {
                log.warn("Error in import while post process", e);
                throw new CORChainException("Error in import while post process",e);
            }
        }

    }

    public static void create(String path, com.adobe.fmdita.uuid.Reference uuid,
                              InputStream is, String mimeType,
                              ResourceResolver resolver, boolean ignoreIfPresent) throws Exception {
        // Builds a fresh AssetManagerFacade from the resolver for each call; the package-level
        // overload lets a caller pass its own.
        AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
        create(path, uuid, is, mimeType, resolver, ignoreIfPresent, assetMgr);
    }

    static void create(String path, com.adobe.fmdita.uuid.Reference uuid,
                       InputStream is, String mimeType,
                       ResourceResolver resolver, boolean ignoreIfPresent, AssetManagerFacade assetMgr) throws Exception {
        // Failures of createAsset itself are rethrown as CORChainException here, which
        // createALlFiles records only in non-UUID mode.
        if (!Environment.isUUID()) {
            try {
                assetMgr.createAsset(path, is, mimeType, true);
                return;
            } catch (Exception e) {
                log.warn("Error: in import while post process", e);
                throw new CORChainException("Error in import while post process",e);
            }
        }

        synchronized (mutex) {
            Session session = resolver.adaptTo(Session.class);
            session.refresh(true);
            isValidForCreation(path, session);
            if (uuid != null) {
                // The supplied reference's string is checked as well, so a known UUID held by
                // another node throws before creation.
                isValidForCreation(uuid.getString(), session);
            }
            // With ignoreIfPresent, an existing node that already has a UUID and whose
            // post-processing is in sync is left untouched.
            if (ignoreIfPresent && session.nodeExists(path)) {
                Node node = session.getNode(path);
                if (UuidUtils.getUUIDFromNode(node) != null) {
                    if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
                        return;
                    }
                }
            }

            assetMgr.createAsset(path, is, mimeType, true);
            try {

                COR<CORPostProcessPOJO> start = new CORUuidGeneration();
                // DITA files run the full chain in the order shown, with saves after UUID
                // generation, after serialization and at the end. Other files get UUID generation,
                // docstate and saves only.
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
                    start
                            .setNextCOR(new CORSave()).setNextCOR(new CORDocstate())
                            .setNextCOR(new CORParsing()).setNextCOR(new CORDocIdModifier())
                            .setNextCOR(new CORDitaMetadata()).setNextCOR(new CORReferenceCache())
                            .setNextCOR(new CORSerialization()).setNextCOR(new CORSave())
                            .setNextCOR(new CORAddOutputPresets()).setNextCOR(new CORSerializeSearch())
                            .setNextCOR(new CORSave());
                } else {
                    start.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORSave());
                }

                // The chain state starts at 0 and carries the path, the optional UUID reference, a
                // session and the resolver.
                CORChain chain = new CORChain(new CORPostProcessPOJO(0, path, uuid, resolver.adaptTo(Session.class), resolver, null), start);
                chain.execute();

            } catch (Exception e) {
                log.warn("Error: in import while post process", e);
                throw new CORChainException("Error in import while post process",e);
            }
        }
    }

    public static void isValidForCreation(String path, Session session) throws UUIDExistsException, RepositoryException, Exception {
        // The check applies only when the path itself resolves to a UuidReference, whose resource
        // path is used as the uuid. A PathReference never throws here.
        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
        if (ref instanceof UuidReference) {
            String uuid = ref.getResourcePath();
            List<Node> nodes = UuidUtils.lookupByUUID(uuid, session.getWorkspace().getQueryManager());
            for (Node n : nodes) {

                // Nodes at the same path, and nodes that have no UUID property, are not
                // collisions. Any other node holding the uuid throws a conflict that is movable
                // and has isRefAGuid set.
                if (!n.getPath().equals(path) && !ImportServletUtils.getInstance().isNodeWithNoUuid(n)) {
                    log.debug("Received a UUID collision for path {} with path {} and filename {}", path, n.getPath(), uuid);
                    throw new UUIDExistsException(path, n.getPath(), uuid, true, true);
                }
            }
        }
    }

    /**
     * @param path    path that is about to be used
     * @param uuid    uuid that is about to be used
     * @param session session
     * @throws UUIDExistsException
     * @throws RepositoryException
     * @throws Exception
     */
    public static void isValidForCreation(String path, String uuid, Session session) throws UUIDExistsException, RepositoryException, Exception {
        // Unlike the two-argument form, this classifies the uuid string itself and looks up nodes
        // by that string as given.
        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, uuid);
        if (ref instanceof UuidReference) {
            List<Node> nodes = UuidUtils.lookupByUUID(uuid, session.getWorkspace().getQueryManager());
            for (Node n : nodes) {

                if (!n.getPath().equals(path) && !ImportServletUtils.getInstance().isNodeWithNoUuid(n)) {
                    log.debug("Received a UUID collision for path {} with path {} and filename {}", path, n.getPath(), uuid);
                    throw new UUIDExistsException(path, n.getPath(), uuid, true, true);
                }
            }
        }
    }

    /**
     * Detect duplicate assets
     *
     * @param path    Asset path
     * @param is      Inputstream
     * @param session repository session
     * @return List of duplicate assets
     * @thows IOException
     */
    private List<String> detectDuplicateAssets(String path,
                                               InputStream is, Session session) throws IOException {
        String sha1 = null;
        // Reads the whole stream to compute a hex SHA-1, so the stream can't be read again
        // afterwards.
        sha1 = DigestUtils.shaHex(is);

        List<String> duplicateAssets;
        duplicateAssets = duplicateDetect(session, sha1);
        // Removes only the first entry equal to the upload's own target path, so re-uploading a
        // file to its own location does not list itself.
        for (int i = 0; i < duplicateAssets.size(); i++) {
            if (duplicateAssets.get(i).equals(path)) {
                duplicateAssets.remove(i);
                break;
            }
        }
        List<String> allDuplicateAssets = new ArrayList<>();
        if (duplicateAssets != null && !duplicateAssets.isEmpty()) {
            for (String duplicateAsset : duplicateAssets) {
                allDuplicateAssets.add(duplicateAsset);
            }
        }
        return allDuplicateAssets;
    }

    /**
     * Detect duplicate based on sha1 string
     *
     * @param session repository session
     * @param sha1    sha1 string
     * @return List of duplicate assets
     */
    private List<String> duplicateDetect(Session session, String sha1) {
        List<String> duplicateAssets = new ArrayList<>();
        try {
            // XPath query for dam:Asset nodes whose metadata dam:sha1 equals the computed hash;
            // each row's jcr:path becomes one entry.
            String queryString = "//element(*, dam:Asset)[(jcr:content/metadata/@dam:sha1 = '" + sha1 + "')]";
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(queryString, "xpath");
            QueryResult result = query.execute();
            RowIterator rscItr = result.getRows();
            while (rscItr.hasNext()) {
                String path = rscItr.nextRow().getValue("jcr:path")
                        .getString();
                duplicateAssets.add(path);
            }

        } catch (RepositoryException ex) {
            // A repository error is logged and the paths collected so far are returned, possibly
            // none.
            log.error("Error in detecting duplicate.", ex);
        }
        return duplicateAssets;
    }

    /**
     * OSGi bind method for the service reference; the unbind below clears the field only if it
     * still holds the service being unbound.
     */
    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    /**
     * The identity check keeps a newer binding in place when an older service is unbound after it.
     */
    protected void unbindMimeTypeService(MimeTypeService service) {
        if (this.mimeTypeService == service) {
            this.mimeTypeService = null;
        }
    }

    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(ConfigManagerUtil util) {
        if (this.configManager == util) {
            this.configManager = null;
        }
    }

    protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(SanitizeNodeName name) {
        if (this.sanitizeNodeName == name) {
            this.sanitizeNodeName = null;
        }
    }
}
