package com.app.zipin.dao;

/**
 * Plain holder for a label, title, value and hint; the title has no getter.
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

    public String getLabel() {
        return label;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    String label;
    String title;
    String value;
    String hint;
}
