package com.app.zipin.model;

/**
 * Holds request fields; tag can be set but has no getter.
 */
public class ApiRequest {
	private String name,description,tag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	
}
