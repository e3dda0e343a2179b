package com.adobe.fmdita.postprocess;

/**
 * Post-processing status of one file, as returned by /bin/fmdita/postprocess-status.
 */
public class PostProcessStatusDTO {

    /** Post-processing finished for the current content of the file. */
    public static final String COMPLETED = "COMPLETED";
    /** Post-processing of the current content has started and not finished yet. */
    public static final String IN_PROGRESS = "IN_PROGRESS";
    /** The current content of the file has not been post-processed yet. */
    public static final String PENDING = "PENDING";
    /** Post-processing of the current content ended with errors. */
    public static final String FAILED = "FAILED";
    /** No file at the path. */
    public static final String NOT_FOUND = "NOT_FOUND";

    private final String filePath;
    private final String status;
    private final String errors;

    /**
     * status is one of the constants above. PostProcessStatusServiceImpl passes errors only with
     * FAILED and null otherwise.
     */
    public PostProcessStatusDTO(String filePath, String status, String errors) {
        this.filePath = filePath;
        this.status = status;
        this.errors = errors;
    }
}
