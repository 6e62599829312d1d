/*
 * Describes one marketplace article as ten strings, with its cost in credits kept as text. It
 * implements Serializable, so an instance can be written with Java serialization; every field is a
 * String, which serializes too.
 */
package com.vellelio.scrapital.model;

import java.io.Serializable;

/**
 * A marketplace article.
 */
public class ItemDetail implements Serializable {

    private String id;  // article id
    private String name;
    private String description;
    private String image;  // image file
    /**
     * Cost is text; parse it before comparing or adding, and expect null until setCost runs.
     */
    private String cost;  // cost in credits
    private String categoryId;  // marketplace category id
    /**
     * Country and language can be set here but have no getters in this class.
     */
    private String country;  // country
    private String language;  // language
    /**
     * The translated name and description sit beside name and description. Nothing here chooses
     * between them, and only the untranslated pair can be read back through getName and
     * getDescription.
     */
    private String translatedName;  // translated name
    private String translatedDescription;  // translated description

    /**
     * Leaves every field null; instances are filled through the setters.
     */
    public ItemDetail() {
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTranslatedName(String translatedName) {
        this.translatedName = translatedName;
    }

    public void setTranslatedDescription(String translatedDescription) {
        this.translatedDescription = translatedDescription;
    }
}
