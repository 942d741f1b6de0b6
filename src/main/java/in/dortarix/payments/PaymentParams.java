/*
 * Holds one payment request and flattens it into a Bundle for intent extras. The request is a set
 * of strings, optional drawables and three optional string maps. Twelve strings always go in under
 * fixed keys, while flags, udfParams and customHeaders go in only when non-null. The drawables
 * never enter the bundle, so PaymentLauncher reads them through the getters and keeps them in
 * static fields.
 */
package in.dortarix.payments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class PaymentParams implements Serializable {

    private String url;
    private String postData;
    private String merchantId;
    private String clientId;
    private String transactionId;
    private String orderId;
    private String displayNote;
    private String customerId;
    private String amount;
    private String remarks;
    private String customerEmail;
    private String customerPhoneNumber;
    /**
     * These drawables are not serialized into the bundle by toBundle.
     */
    private Drawable iconDrawable = null;
    private Drawable backgroundDrawable = null;
    private ColorDrawable backgroundColor = null;
    /**
     * Each map stays null unless assigned, and toBundle then skips it entirely.
     */
    private Map<String,String> udfParams = null;
    private Map<String,String> flags = null;
    private Map<String,String> customHeaders = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostData() {
        return postData;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDisplayNote() {
        return displayNote;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getAmount() {
        return amount;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public ColorDrawable getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Null strings are still put, so every fixed key exists in the bundle, possibly mapped to
     * null. Flags are written after the fixed keys, and Bundle puts overwrite. A flag named
     * "amount" therefore replaces the amount string.
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putString("url", getUrl());
        bundle.putString("postData", getPostData());
        bundle.putString("merchantId", getMerchantId());
        bundle.putString("clientId", getClientId());
        bundle.putString("transactionId", getTransactionId());
        bundle.putString("customerId", getCustomerId());
        bundle.putString("orderId", getOrderId());
        bundle.putString("amount", getAmount());
        bundle.putString("displayNote", getDisplayNote());
        bundle.putString("remarks", getRemarks());
        bundle.putString("customerEmail", getCustomerEmail());
        bundle.putString("customerPhoneNumber", getCustomerPhoneNumber());
        // Flags are copied as top-level bundle entries under their own names, with no prefix.
        if(flags != null) {
            for(Map.Entry<String,String> entry : flags.entrySet()) {
                //Values "true"/"false" are stored as booleans, everything else as strings
                if(entry.getValue().toString().equalsIgnoreCase("false") || entry.getValue().toString().equalsIgnoreCase("true")){
                    // The match ignores case, so "TRUE" or "False" become booleans and must be
                    // read with getBoolean. Values like "yes" or "1" stay strings. A null value
                    // makes toString throw a NullPointerException.
                    bundle.putBoolean(entry.getKey(),
                            Boolean.valueOf(entry.getValue()));
                } else
                    bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        if(udfParams != null) {
            for(Map.Entry<String,String> entry : udfParams.entrySet()) {
                // Each key gets a "udf_" prefix, for example key "1" becomes "udf_1". This keeps
                // these entries from colliding with the fixed keys.
                bundle.putString("udf_"+entry.getKey(), entry.getValue());
            }
        }
        if(customHeaders != null){
            // The whole map goes under a single key. The cast succeeds only if the map's runtime
            // class is Serializable, such as HashMap. Otherwise it throws a ClassCastException.
            bundle.putSerializable("customHeaders", (Serializable)customHeaders);
        }
        return bundle;
    }
}
