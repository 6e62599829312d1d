/*
 * Stores one category as four strings that the setters fill after the empty constructor and the
 * getters return unchanged, with no validation in between.
 */
package com.vellelio.scrapital.model;

/**
 * A category.
 */
public class Category {

    private String id;  // category id
    private String name;  // category name
    private String type;  // category type
    private String image;  // image file

    /**
     * All fields stay null until their setter runs.
     */
    public Category() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
