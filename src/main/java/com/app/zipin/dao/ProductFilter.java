/*
 * Holds six independent string criteria for filtering products: category, brand, color, size, sku
 * and a sort key. No field has a default, so any criterion that is never set stays null, and
 * setting one criterion never clears another.
 */
package com.app.zipin.dao;

public class ProductFilter {
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku= sku;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }


    public void setSortKey(String key) {
        sortKey=key;
    }


    String category;
    String brand;
    String sortKey;
    String color;
    String size;
    String sku;
}
