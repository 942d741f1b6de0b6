package com.app.zipin.dao;

/**
 * An order-history row kept in generic slots (mapping at OrdersListFragment's parser): name is
 * created_at, phone orderId, title state, email status, department slot, region address,
 * postalCode payment_method, country wallet_used, notes wallet_added, website the orderItems
 * JSON, company the item count, address the grand total and fax delivered_at.
 */
public class ContactDetails {
    /**
     * Every slot is a String, including the item count and the totals. Callers parse numbers
     * themselves.
     */
    String name;
    String phone;
    String title;
    String email;
    String department;
    String region;
    String postalCode;
    String country;
    String notes;
    String website;
    String company;
    String address;
    String fax;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Holds the orderId.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Holds the orderItems JSON text as received.
     */
    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Holds the item count.
     */
    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Holds the grand total.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * fax (delivered_at) has only a setter. This class gives no way to read it.
     */
    public void setFax(String fax) {
        this.fax = fax;
    }
}
