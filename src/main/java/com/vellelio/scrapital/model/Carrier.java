/*
 * Holds one carrier's details as five strings plus an enabled flag, each read and written through
 * a matching accessor pair with no checks or conversion.
 */
package com.vellelio.scrapital.model;

/**
 * A carrier.
 */
public class Carrier {

    private String id;  // carrier id
    private String name;  // carrier name
    private String description;  // carrier description
    private String url;  // carrier web address
    private String image;  // carrier image
    /**
     * A primitive boolean, so a carrier built with the empty constructor counts as disabled until
     * setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * Leaves every string null; callers fill the object through the setters afterwards.
     */
    public Carrier() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
