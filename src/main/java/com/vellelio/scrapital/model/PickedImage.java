package com.vellelio.scrapital.model;

/**
 * A picked image.
 */
public class PickedImage {

    private String source;  // "GALERIA" or "CAMARA"
    private String path;  // image file path

    public PickedImage() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
