/*
 * Holds one cart or wish-list item as strings: price texts, product id, manufacturer, name,
 * quantity, thumbnail, favourite flag, wish-list name, stock and delivery time. fromJson fills six
 * of these from a server object by fixed keys, and the others are set one by one through their
 * setters.
 */
package com.app.zipin.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItem {

	public String getActualPrice()
	{
		return actualPrice;
	}

	public void setActualPrice(String actualPrice)
	{
		this.actualPrice = actualPrice;
	}

	String 	actualPrice;
	String unitPrice;
	String productId ;
	String manufacturer;
	String name ;
	String finalPrice;
	String specialPrice;
	String qty ;
	String thumbnail;
	String favourite;
	String wishListName;

	
	
	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	String stock;
	String deliveryTime;

	/**
	 * Reads the keys in order and stops at the first missing one, because getString throws and the
	 * empty catch ends the method; fields already read keep their new values. For example, with no
	 * "name" key, productId and manufacturer are updated, while name, unitPrice, specialPrice and
	 * qty keep what they held before. A null json leaves every field unchanged.
	 */
	public void fromJson(JSONObject json) {
		if (json != null) {
			try {
				productId = json.getString("product_id");
				manufacturer = json.getString("manufacturer");
				name = json.getString("name");
				unitPrice = json.getString("unitPrice");
				specialPrice = json.getString("specialPrice");
				qty = json.getString("qty");

			} catch (JSONException e) {

			}
		}
	}

	public String getWishListName() {
		return wishListName;
	}

	public void setWishListName(String wishListName) {
		this.wishListName = wishListName;
	}
	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFinalPrice() {
		return finalPrice;
	}

	public void setSpecialPrice(String special_price) {
		this.specialPrice = special_price;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public String getQty() {
		return qty;
	}

	public void setFinalPrice(String final_price) {
		this.finalPrice = final_price;
	}

	public String getFavourite() {
		return favourite;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setFavourite(String favourite) {

		this.favourite = favourite;
	}

	public void setThumbnail(String thumbnail) {

		this.thumbnail = thumbnail;
	}
}
