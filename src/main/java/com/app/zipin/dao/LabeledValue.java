package com.app.zipin.dao;

/**
 * Plain holder for a label, title and value; only the value has a getter.
 */
public class LabeledValue {
    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {

        return value;
    }

    String label;
    String title;
    String value;
}
