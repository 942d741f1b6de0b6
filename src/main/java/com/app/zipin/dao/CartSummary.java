/*
 * Carries a cart's items and totals: the list of CartItem lines, a count and an amount as ints,
 * and discount, tax, shipping and price values as strings. Everything is a plain stored value, and
 * nothing here computes a total from the items, so each figure is whatever the caller last set.
 */
package com.app.zipin.dao;

import java.util.ArrayList;

public class CartSummary {
    ArrayList<CartItem> items;
    String discount;
    String tax;
    String totalText;
    /**
     * This whole-number total is separate from the string totalPrice; the two are set
     * independently, and nothing keeps them in step.
     */
    int total;
    int quantity;
    String shipping;
    String totalPrice;

    public void setTotal(int total) {
        this.total = total;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later additions or removals on that
     * list show through getItems.
     */
    public void setItems(ArrayList<CartItem> items) {
        this.items = items;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getTotal() {
        return total;
    }

    public void setQuantity(int quantity) {
        this.quantity=quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    String name;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    int pageIndex;

    String code;

    public void setDiscount(String discount) {
        this.discount=discount;
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }

    public void setTax(String tax) {
        this.tax=tax;
    }

    public String getCode() {
        return code;
    }

    public void setShipping(String shipping) {
        this.shipping= shipping;
    }


    public String getDiscount() {
        return discount;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }

    boolean selected;

    public String getTax() {

        return tax;
    }

    public String getShipping() {
        return shipping;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getTotalText() {
        return totalText;
    }
}
