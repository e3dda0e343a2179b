package com.adobe.dxml.upload.wrapper.api.dto;

import org.apache.sling.api.request.RequestParameter;

/**
 * One asset upload: the data (a form value or a file part), the target folder and file name, and
 * the repository path it goes to (folder/fileName unless changed).
 */
public class AssetUploadDto {
    private final RequestParameter dataParam;
    private final RequestParameter file;
    private final String fileName;
    /**
     * Not final: setPath can point the target away from folder/fileName, while fileName stays as
     * given.
     */
    private String path;

    public AssetUploadDto(RequestParameter dataParam, RequestParameter file, String folder, String fileName) {
        this.dataParam = dataParam;
        this.file = file;
        this.fileName = fileName;
        // Example: folder "/content/dam/x" and fileName "a.png" give "/content/dam/x/a.png". The
        // folder is not normalised, so a trailing '/' gives "//".
        this.path = folder + "/" + fileName;
    }

    public RequestParameter getDataParam() {
        return dataParam;
    }

    public RequestParameter getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
