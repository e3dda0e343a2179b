/*
 * Immutable value describing an export job's outcome: a Status, job id, error message and file
 * path, each set once by the constructor.
 */
package com.adobe.fmdita.common;

public class ExportDitamapDto {
	public static enum Status {
		STARTED, FAILED, INPROGRESS, SUCCEED, MISSING, DELETED
	};

	private final Status status;
	private final String jobId;
	private final String errorMessage;
	private final String filePath;

	public ExportDitamapDto(Status status, String jobId, String errorMessage, String filePath) {
		this.status = status;
		this.jobId = jobId;
		this.errorMessage = errorMessage;
		this.filePath = filePath;
	}

	public Status getStatus() {
		return status;
	}

	public String getJobId() {
		return jobId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
