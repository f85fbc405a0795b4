/*
 * Checked exception carrying an API error message, where getDetailedMessage returns that same
 * message unchanged.
 */
package com.welvomex.ichecker.backend.model;

public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}

	public String getDetailedMessage() {
		return getMessage();
	}

}
