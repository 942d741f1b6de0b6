package com.app.zipin.dao;

/**
 * A notification kept in generic slots (mapping at NotificationsFragment's parser): firstName is
 * tokenValue, lastName message, email action, phone customerId, mobile is_sent, fax createdAt,
 * website orderId, address click_value, city click_screen, zipCode type ("order" or "offer") and
 * country heading.
 */
public class NotificationItem {
    /**
     * Only message (lastName), action (email) and type (zipCode) can be read back from this class.
     */
    String firstName;
    String lastName;
    String email;
    String phone;
    String mobile;
    String fax;
    String website;
    String address;
    String city;
    String zipCode;
    String country;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the message.
     */
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the action.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the type, "order" or "offer".
     */
    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
