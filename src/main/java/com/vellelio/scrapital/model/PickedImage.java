package com.vellelio.scrapital.model;

/**
 * A picked image.
 */
public class PickedImage {

    private String key;  // "GALERIA" or "CAMARA"
    private String value;  // image file path

    public PickedImage() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
