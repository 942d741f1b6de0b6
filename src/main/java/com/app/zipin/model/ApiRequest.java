/*
 * Mutable string holder for request fields. Two pairs of accessors are aliases: id reads and
 * writes the product id, and qty reads and writes the quantity. Setting a value through either
 * name changes what both getters return.
 */
package com.app.zipin.model;

public class ApiRequest {
	private String name,description,tag;
	/** A cart or wishlist line: the product and how many. */
	private String productId,quantity;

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

	/**
	 * tag can be set, but the class offers no getter for it.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getId() {
		return productId;
	}

	public void setId(String id) {
		this.productId = id;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getQty() {
		return quantity;
	}

	public void setQty(String qty) {
		this.quantity = qty;
	}

	
}
