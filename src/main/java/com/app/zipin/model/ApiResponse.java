package com.app.zipin.model;

/**
 * Plain data holder with public fields and no accessors.
 */
public class ApiResponse {
	public int count;
	public String text;
}
