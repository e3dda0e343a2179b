package com.adobe.fmdita.query.service;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.link.BackwardRefModel;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.query.dto.ReferenceInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service exposes API for getting reference information of
 * files
 *
 */

@Component
@Service(ReferenceQueryService.class)
@Properties({
    @Property(name=  "service.description", value="File Reference Search Service"),
    @Property(name="service.vendor", value="Adobe")
})
public class ReferenceQueryService {

    // This caps the fixed-point loop. A chain of references longer than this many steps may leave
    // some deletable files still listed as referenced.
    private static final int MAX_CLEANUP_CYCLES=10;

    @Reference
    private LinkManager linkManager;

    private static final Logger log = LoggerFactory.getLogger(ReferenceQueryService.class);

    // Each item is handled in three phases: classify files, repeatedly release files whose only
    // referrers are being deleted, then collapse folders whose contents are all deletable.
    public ReferenceInformation getFileReferenceDetailsForDeleteOperation(String[] items, Session session) {

        ReferenceInformation cumulativeReferences= new ReferenceInformation();
        long startTime=System.currentTimeMillis();
        log.debug("Starting to generate references report");
        for (String item : items) {
            item = sanitizePath(item);
            log.debug("generating references report for path {}",item);
            ReferenceInformation referenceInfoForItem = filterReferencedAndUnreferencedFiles(item, session);
            mergeSubDetailsIntoCumulativeDetails(cumulativeReferences, referenceInfoForItem);
        }
        int cleanupItr=0;
        boolean cleaned=true;
        // Each pass can free files whose referrers were freed in the previous pass. For example,
        // if C is referenced by B, B by A, and A is unreferenced, then B is freed on pass 1 and C
        // on pass 2.
        while(cleaned && cleanupItr<MAX_CLEANUP_CYCLES) {
            cleaned = movePossibleRefFilesToUnrefFiles(cumulativeReferences);
            cleanupItr++;
        }

        //now that we have a list of assets which will be deleted, lets find folders which can also be deleted
        //this is done as some files have been marked as possible references. This will also be removed
        //if the folder is being removed
        for (String item : items) {
            item = sanitizePath(item);
            // Folder collapse must run after the reference cleanup, because a folder qualifies
            // only once every file below it is in the unreferenced set.
            cleanupFolders(item, session,cumulativeReferences);
        }

        long endTime=System.currentTimeMillis();
        log.debug("Total time to generate the report is {} ms",(endTime-startTime));
        // The counts are taken last, so they reflect the cleaned list and any folders that
        // replaced their children.
        cumulativeReferences.updateReferencedFilesCount();
        cumulativeReferences.updateUnreferencedFilesCount();
        return cumulativeReferences;
    }

    // This walks the subtree. Folders recurse into their children; files are classified by their
    // back references.
    private ReferenceInformation filterReferencedAndUnreferencedFiles(String path, Session session) {
        ReferenceInformation referencesDetails= new ReferenceInformation();
        try {
            // Filtered, empty or missing paths produce an empty result rather than an error.
            if (filterPath(path)) {
                return referencesDetails;
            }
            if (!session.nodeExists(path)) {
                return referencesDetails;
            }
            Node nodeToDelete = session.getNode(path); //the node can be either a folder or asset
            if (FileUtils.isFolder(nodeToDelete.getProperty(JcrConstants.JCR_PRIMARYTYPE).getString())) {
                //goto children and get their info
                NodeIterator children = nodeToDelete.getNodes();
                while (children.hasNext()) {
                    Node current = children.nextNode();
                    ReferenceInformation subFolderDetails = filterReferencedAndUnreferencedFiles(current.getPath(), session);
                    mergeSubDetailsIntoCumulativeDetails(referencesDetails,subFolderDetails);
                }
            } else {
                List<BackwardRefModel> references = linkManager.getBackReferences(path, session);
                // A file without references counts as unreferenced only if it is a dam:Asset. Any
                // other unreferenced node falls into the referenced branch with an empty ref list.
                if (references.isEmpty() && nodeToDelete.isNodeType("dam:Asset")) {
                    log.debug("{} is not referenced",path);
                    referencesDetails.addUnreferencedFile(path);
                } else { //merge all referencing paths into a single entry for this file
                    log.debug("{} is referenced",path);
                    // The referring paths from all back-reference entries are deduplicated into
                    // one entry per file.
                    Set<String> allRefs = new HashSet<>();
                    for (BackwardRefModel reference : references) {
                        allRefs.addAll(reference.getRefs());
                    }
                    BackwardRefModel processedRefs = new BackwardRefModel(path,new ArrayList(allRefs));
                    referencesDetails.addBackwardRef(processedRefs);
                }
            }

        } catch (Exception e) {
            log.warn("Error: in generating file references report",e);
            // Any repository or lookup failure aborts the whole report as a ServiceException.
            throw new ServiceException("Error in generating file references report",e);
        }
        log.debug("Returning delete file report for artefact {}",path);
        return referencesDetails;
    }

    // This returns true when everything under the path is in the unreferenced set. A folder that
    // qualifies replaces its direct children in that set.
    private boolean cleanupFolders(String path,Session session,ReferenceInformation referenceInformation) {
        log.debug("cleaning up folders for path {}", path);
        boolean cleanSubFolder = true;
        try {
            if (filterPath(path)) {
                return cleanSubFolder;
            }
            if (!session.nodeExists(path)) {
                return cleanSubFolder;
            }
            Node nodeToDelete = session.getNode(path); //the node can be either a folder or asset
            if (FileUtils.isFolder(nodeToDelete.getProperty(JcrConstants.JCR_PRIMARYTYPE).getString())) {
                //goto children and get their info
                NodeIterator children = nodeToDelete.getNodes();
                while (children.hasNext()) {
                    Node current = children.nextNode();
                    // The recursive call comes first, so it still runs for every child after one
                    // child has already failed.
                    cleanSubFolder = cleanupFolders(current.getPath(), session,referenceInformation) && cleanSubFolder;
                }
                //if all subfolders have been marked for cleanup , lets mark the main folder itself
                if(cleanSubFolder){
                    log.debug("all files under {} are marked for deletion, hence deleting complete folder",nodeToDelete.getPath());
                    children=nodeToDelete.getNodes();
                    while(children.hasNext()){
                        Node current = children.nextNode();
                        // Only direct children are removed. A qualifying subfolder has already
                        // replaced its own children, so the set ends up holding the highest
                        // deletable folder.
                        referenceInformation.getUnreferencedFiles().remove(current.getPath());
                    }
                    referenceInformation.getUnreferencedFiles().add(nodeToDelete.getPath());
                }
            } else {
                //next lets check if current file has been marked as non referenced. If it has , then we should return true else return false
                if (referenceInformation.getUnreferencedFiles().contains(path)) {
                    return cleanSubFolder;
                }
                else{
                    return false;
                }
            }


        } catch (Exception e) {
            throw new ServiceException("Error in generating delete file report",e);
        }
        return cleanSubFolder;
    }

    // Only one trailing slash is removed; "/a//" becomes "/a/".
    private String sanitizePath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Some assets are referenced only by files which are themselves marked for deletion.
     * This function marks such paths as unreferenced so they can be deleted as well.
     * @param referenceInformation input details
     * @return true on any changes made to referenceInformation, false otherwise
     */
    private boolean movePossibleRefFilesToUnrefFiles(ReferenceInformation referenceInformation) {
        log.debug("Finding referenced files which can be deleted");
        boolean updated=false;
        List<BackwardRefModel> updatedRefs=new ArrayList<>();
        for(BackwardRefModel backwardRefModel : referenceInformation.getBackwardRefs()){
            // containsAll is true for an empty ref list, so a non-asset file with no references is
            // moved to unreferenced on the first pass.
            if(referenceInformation.getUnreferencedFiles().containsAll(backwardRefModel.getRefs())){
                //all referencing files are being deleted. lets mark the file as possible deletable
                log.debug("Moving {} from referenced to unreferenced",backwardRefModel.getPath());
                referenceInformation.getUnreferencedFiles().add(backwardRefModel.getPath());
                updated=true;
            }
            else  {
                log.debug("{} will not be deleted",backwardRefModel.getPath());
                //cleanup references so file only shows its references to files which are really not being deleted
                backwardRefModel.getRefs().removeAll(referenceInformation.getUnreferencedFiles());
                updatedRefs.add(backwardRefModel);
            }
        }
        referenceInformation.setBackwardRefs(updatedRefs);
        return updated;
    }

    private boolean filterPath(String path){
        // Any path containing jcr:content is skipped, as is anything the link manager filters.
        return path==null || path.isEmpty() || path.contains(JcrConstants.JCR_CONTENT) || linkManager.filterItem(path);
    }

    private void mergeSubDetailsIntoCumulativeDetails(ReferenceInformation cumulativeDetails, ReferenceInformation subDetails) {
        cumulativeDetails.addAllBackwardRefs(subDetails.getBackwardRefs());
        cumulativeDetails.addAllUnreferencedFiles(subDetails.getUnreferencedFiles());
    }

    protected void bindLinkManager(LinkManager linkManager) {this.linkManager=linkManager;}

    protected void unbindLinkManager(LinkManager linkManager) {
        if(this.linkManager==linkManager) {
            this.linkManager=null;
        }

    }
}
