/*
 * Collects what the residential sale form holds before it is sent: map position, address, title,
 * category and subcategory ids, description, quantity, price, currency and unit ids, harvest hour,
 * location text and the picked images. Every field starts null and is filled through its setter.
 * Apart from the coordinates, numbers and ids are kept as text, and nothing here validates or
 * converts them.
 */
package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * The residential sale form draft.
 */
public class ResidentialSaleDraft {

    /**
     * Boxed so that an unset coordinate reads as null. The setters take a primitive double, so
     * once a coordinate is set it cannot be cleared back to null.
     */
    private Double latitude;
    private Double longitude;
    private String address;  // address text
    private String title;
    private String categoryId;
    private String subcategoryId;
    private String description;
    private String quantity;
    private String price;
    private String currencyId;
    private String quantityUnitId;
    private String harvestHour;
    private String location;  // location as LatLng text
    /**
     * setItems keeps the very list it is given, not a copy, so images added to that list later
     * also show up here.
     */
    private ArrayList<PickedImage> items;

    public ResidentialSaleDraft() {
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(String subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getQuantityUnitId() {
        return quantityUnitId;
    }

    public void setQuantityUnitId(String quantityUnitId) {
        this.quantityUnitId = quantityUnitId;
    }

    public String getHarvestHour() {
        return harvestHour;
    }

    public void setHarvestHour(String harvestHour) {
        this.harvestHour = harvestHour;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ArrayList<PickedImage> getItems() {
        return items;
    }

    public void setItems(ArrayList<PickedImage> items) {
        this.items = items;
    }
}
