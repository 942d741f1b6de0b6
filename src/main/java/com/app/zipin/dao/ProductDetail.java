package com.app.zipin.dao;

/**
 * A home banner kept in generic slots (mapping at HomeFragment's banner parser): count is id,
 * subtitle desc, imageUrl action, label action_value, title img, description url and thumbUrl
 * title.
 */
public class ProductDetail {
    int count;
    String subtitle;
    String imageUrl;
    String label;
    String title;
    String description;
    String thumbUrl;

    public void setCount(int count) {
        this.count = count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the banner's action, not an image url; the action's argument is in getLabel.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the image url; the banner's title text comes from getThumbUrl.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
