/*
 * A Serializable holder of fourteen string fields, filled and read through plain setters and
 * getters that store and return the reference they are given. Fields are package-private, so code
 * in com.app.zipin.dao can also reach them directly. Java serialization can write an instance
 * whole, since every field is a String. No method checks or converts values, so flag-like slots
 * such as location and knownLanguages keep whatever text the parser put there.
 */
package com.app.zipin.dao;

import java.io.Serializable;

/**
 * A customer address kept in generic slots (mapping at AddressFragment's parser): bio is
 * address_id, company street, department locality, fax city, email region, hobby telephone,
 * income postcode, mobile title, gender landmark, location is_defaultbilling, knownLanguages
 * is_defaultShipping, jobTitle country_id and nickname parent_id. Nothing sets birthday.
 */
public class ProfileData implements Serializable {
    /**
     * Every field starts as null and stays null until its setter runs, so a getter on an unset
     * slot returns null, not an empty string.
     */
    String bio;
    String jobTitle;
    String knownLanguages;
    String location;
    String company;
    String department;
    String fax;
    String email;
    String hobby;
    String income;
    String mobile;
    String nickname;
    String gender;
    String birthday;

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * jobTitle has a setter but no getter, so outside this package a value stored here cannot be
     * read back through the class.
     */
    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getKnownLanguages() {
        return knownLanguages;
    }

    public void setKnownLanguages(String knownLanguages) {
        this.knownLanguages = knownLanguages;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * nickname is write-only through the class in the same way as jobTitle.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }
}
