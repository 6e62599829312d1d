/*
 * Describes one subcategory: its own id, the id of the category it belongs to, a name, a
 * description and an image file name. All five are plain text fields, null after the empty
 * constructor until set. categoryId is the only link to the parent category, and it is held as an
 * id rather than an object.
 */
package com.vellelio.scrapital.model;

/**
 * A subcategory.
 */
public class Subcategory {

    private String id;  // subcategory id
    private String categoryId;  // category id
    private String name;  // subcategory name
    private String description;  // description
    private String image;  // image file

    public Subcategory() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
