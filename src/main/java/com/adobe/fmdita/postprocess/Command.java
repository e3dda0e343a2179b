package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.profiles.ProfileCache;
import com.day.cq.workflow.WorkflowService;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;

/**
 * Base command class which provides the dependent services and information which
 * are required by the command processor.
 * A command should be executed when a node / properties of the node under consideration
 * should be updated before publishing.
 */
public class Command {
    /**
     * Command operation e.g. upload
     */
    String operation;
    /**
     * Profile cache for the profile which is currently being published
     */
    ProfileCache cache;
    /**
     * Command payload information based on request data
     */
    String payload;

    /**
     * Command processor requires logged in resource resolver factory to perform operations
     * against the repository or other OSGi services.
     */
    ResourceResolverFactory resourceResolverFactory;
    /**
     * Command processor requires WorkflowService to perform any workflow operations
     */
    WorkflowService wfService;
    /**
     * Flag to archive the old file if uuid already exists, try to overwrite otherwise when auto-merge is selected
     */
    Boolean moveOldOnDuplicateUuid;
    /**
     * Flag to enable overwriting checked out file on upload.
     */
    Boolean overWriteCheckedOutFileOnUpload;
    /**
     * Command processor has access to user id who has currently inititated the action
     */
    String userid;

    /**
     * Command processor has access to the resource type for the current operation which is user initiated
     */
    String resourceType;

    /**
     * Flag to create initial version of the file before uploading.
     */
    Boolean createInitialVersion;

    /**
     * Default value off the overwrite file option
     */
    String defaultOverwriteFileOption;

    /**
     * MimeTypeService is used by command processor to get content type
     * for the file being imported
     */
    MimeTypeService mimeTypeService;
    /**
     * Updates the operation string which is used by commands for publishing
     * @param operation
     * @return {@link Command}
     */
    public Command setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    /**
     * @return String operation for the current command
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the payload for the command which specifies which file on the file
     * system this command is being executed against.
     * @param payload
     * @return {@link Command}
     */
    public Command setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    /**
     * @return String the path of the file on the filesystem for which the command is occurring
     */
    public String getPayload() {
        return payload;
    }
    
    public ResourceResolverFactory getResourceResolverFactory(){
    	return resourceResolverFactory;
    }
    
    public MimeTypeService getMimeTypeService(){
    	return mimeTypeService;
    }
    
    /**
     * Sets ResourceResolverFactory OSGi service for the current command
     *
     * @param resourceResolverFactory ResourceResolverFactory
     * @return {@link Command}
     */
    public Command setResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
        return this;
    }

    /**
     * Workflow service available to the current command
     *
     * @return {@link WorkflowService} <code>WorkflowService</code>
     */
    public WorkflowService getWorkflowService(){
        return wfService;
    }
    /**
     * @param wfService WorkflowService
     * @return {@link Command}
     */
    public Command setWorkflowService(WorkflowService wfService){
        this.wfService = wfService;
        return this;
    }

    /**
     * This is the only Boolean flag with no getter here. The value is read directly from the field
     * within the package.
     */
    public Command setMoveOldOnDuplicateUuid(Boolean value){
        this.moveOldOnDuplicateUuid = value;
        return this;
    }

    /**
     * @param mimeTypeService
     * @return {@link Command}
     */
    public Command setMimeTypeService(MimeTypeService mimeTypeService){
        this.mimeTypeService = mimeTypeService;
        return this;
    }

    /**
     * @param userid String
     * @return {@link Command}
     */
    public Command setUserid(String userid){
        this.userid = userid;
        return this;
    }

    /**
     * @return String AEM user identifier for the user which is currently active
     */
    public String getUserid(){
        return this.userid;
    }

    /**
     * @param resourceType String
     * @return {@link Command}
     */
    public Command setResourceType(String resourceType){
        this.resourceType = resourceType;
        return this;
    }

    /**
     * @return String AEM resource type for the resource which is currently getting updated
     */
    public String getResourceType(){
        return this.resourceType;
    }

    /**
     * @return createInitialVersion
     */
    public Boolean getCreateInitialVersion() {
        return createInitialVersion;
    }

    /**
     * Setter for createInitialVersion.
     *
     * @param createInitialVersion
     * @return {@link Command}
     */
    public Command setCreateInitialVersion(Boolean createInitialVersion) {
        this.createInitialVersion = createInitialVersion;
        return this;
    }

    /**
     * Returns OverWriteCheckedOutFileOnUpload boolean
     *
     * @return OverWriteCheckedOutFileOnUpload boolean
     */
    public Boolean getOverWriteCheckedOutFileOnUpload() {
        return overWriteCheckedOutFileOnUpload;
    }

    /**
     * Sets OverWriteCheckedOutFileOnUpload
     * @param overWriteCheckedOutFileOnUpload boolean
     * @return {@link Command}
     */
    public Command setOverWriteCheckedOutFileOnUpload(Boolean overWriteCheckedOutFileOnUpload) {
        this.overWriteCheckedOutFileOnUpload = overWriteCheckedOutFileOnUpload;
        return this;
    }

    /**
     * Returns default file overwrite option
     * @return String
     */
    public String getDefaultOverwriteFileOption() {
        return defaultOverwriteFileOption;
    }

    /**
     * Sets default overwritefileoption
     *
     * @param defaultOverwriteFileOption String
     * @return {@link Command}
     */
    public Command setDefaultOverwriteFileOption(String defaultOverwriteFileOption) {
        this.defaultOverwriteFileOption = defaultOverwriteFileOption;
        return this;
    }
}
