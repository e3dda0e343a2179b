/*
 * Unchecked exception that can carry an ApiResponse along with its message and cause;
 * getApiResponse returns null when either of the first two constructors built it.
 */
package com.adobe.fmdita.exception;

import com.adobe.dxml.common.response.ApiResponse;

public class DoxApiException extends RuntimeException {

	private ApiResponse apiResponse;

	public DoxApiException(String message) {
		super(message);
	}

	public DoxApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public DoxApiException(ApiResponse apiResponse, String message, Throwable cause) {
		super(message, cause);
		this.apiResponse = apiResponse;
	}

	public ApiResponse getApiResponse() {
		return apiResponse;
	}

}
