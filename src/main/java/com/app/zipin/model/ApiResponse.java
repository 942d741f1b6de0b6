package com.app.zipin.model;

/**
 * Plain data holder with public fields and no accessors.
 */
public class ApiResponse {
	public int count;
	public String text;
	/** Written by ApiClient: the server's result as JSON text, or the error text. */
	public String body;
	/** Written by ApiClient: 9 when the call succeeded, 10 when it failed. */
	public int code;
}
