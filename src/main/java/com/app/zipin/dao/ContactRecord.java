package com.app.zipin.dao;

import java.io.Serializable;

/**
 * A delivery city as listed by the city pickers; passed back to the caller as the "SelectedCity"
 * extra. getName and getAddress are the names SplashActivity reads the city id and name by.
 */
public class ContactRecord implements Serializable {
    /**
     * Delivery limit, charge and the active flag are kept as Strings, as listed.
     */
    String cityId;
    String cityName;
    String deliveryLimit;
    String isActive;
    String cityCode;
    String deliveryCharge;
    String cityPhone;

    public ContactRecord(String cityId, String cityName, String deliveryLimit, String isActive, String cityCode, String deliveryCharge, String cityPhone) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.deliveryLimit = deliveryLimit;
        this.isActive = isActive;
        this.cityCode = cityCode;
        this.deliveryCharge = deliveryCharge;
        this.cityPhone = cityPhone;
    }

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    /**
     * Returns the city id, the same value as getCityId.
     */
    public String getName() {
        return cityId;
    }

    /**
     * Returns the city name, the same value as getCityName.
     */
    public String getAddress() {
        return cityName;
    }
}
