/*
 * Holds a success flag and error text, readable only through getters.
 */
package com.welvomex.ichecker.backend.model;

public class ApiResult {

	private boolean success;
	private String error;

	public boolean isSuccess() {
		return success;
	}
	public String getError() {
		return error;
	}

}
