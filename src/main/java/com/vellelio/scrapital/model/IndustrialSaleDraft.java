/*
 * Collects the fields of a sale form while it is being filled in. It holds a position as
 * coordinates plus its text and geocoded address, the listing text, and the category, quantity,
 * price and unit ids. It also keeps the lot rules and the picked images. Every value goes through
 * plain accessors with no checks, so a draft can be partly filled at any time. Quantity, price and
 * minimum lot stay as the entered text, not as numbers.
 */
package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * The basic industrial sale form draft.
 */
public class IndustrialSaleDraft {

    /**
     * Boxed Double rather than double, so a draft with no position yet holds null instead of 0.0,
     * which would be a real point on the map.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Nothing here keeps this text in step with latitude and longitude; setting one leaves the
     * others as they were.
     */
    private String location;  // location as LatLng text
    private String address;  // geocoded address
    private String title;
    private String categoryId;
    private String subcategoryId;
    private String description;
    /**
     * The quantity has its own unit id, separate from unitId; the two are set independently and
     * may differ.
     */
    private String quantity;
    private String quantityUnitId;
    private String price;
    private String currencyId;
    private String unitId;
    private String packDetails;
    /**
     * Text like quantity and price, so a check such as minimum lot not above quantity needs both
     * parsed first.
     */
    private String minPurchase;  // minimum lot
    /**
     * A primitive boolean, so a new draft starts as false until setCompleteLot(true).
     */
    private boolean completeLot;  // full lot only
    /**
     * Null until setItems is called; callers reading it before then must handle null rather than
     * an empty list.
     */
    private ArrayList<PickedImage> items;

    public IndustrialSaleDraft() {
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getQuantityUnitId() {
        return quantityUnitId;
    }

    public void setQuantityUnitId(String quantityUnitId) {
        this.quantityUnitId = quantityUnitId;
    }

    public String getPrice() {
        return price;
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

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getPackDetails() {
        return packDetails;
    }

    public void setPackDetails(String packDetails) {
        this.packDetails = packDetails;
    }

    public String getMinPurchase() {
        return minPurchase;
    }

    public void setMinPurchase(String minPurchase) {
        this.minPurchase = minPurchase;
    }

    public boolean isCompleteLot() {
        return completeLot;
    }

    public void setCompleteLot(boolean completeLot) {
        this.completeLot = completeLot;
    }

    public ArrayList<PickedImage> getItems() {
        return items;
    }

    /**
     * Stores the caller's list by reference, not as a copy, so later changes to that list show in
     * the draft, and getItems hands back the same list.
     */
    public void setItems(ArrayList<PickedImage> items) {
        this.items = items;
    }
}
