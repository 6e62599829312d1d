/*
 * Holds one buyable map as five strings. getMapId and getId both return the single id field, so
 * either name reads what setId stored.
 */
package com.vellelio.scrapital.model;

/**
 * A map that can be bought.
 */
public class PurchasableMap {

    private String id;  // map id
    private String translatedName;  // translated name
    /**
     * The description is markup, so it needs rendering as HTML rather than showing as plain text.
     */
    private String description;  // HTML description
    private String image;  // image file
    /**
     * The price is text; parse it before any arithmetic, and expect null until setPrice runs.
     */
    private String price;  // price in credits

    public PurchasableMap() {
    }

    public String getMapId() {
        return id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTranslatedName() {
        return translatedName;
    }

    public void setTranslatedName(String translatedName) {
        this.translatedName = translatedName;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
