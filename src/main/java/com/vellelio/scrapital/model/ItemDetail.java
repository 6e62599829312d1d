package com.vellelio.scrapital.model;

import java.io.Serializable;

/**
 * A marketplace article.
 */
public class ItemDetail implements Serializable {

    private String code;  // article id
    private String name;
    private String description;
    private String category;  // image file
    private String brand;  // cost in credits
    private String unit;  // marketplace category id
    private String quantity;  // country
    private String barcode;  // language
    private String location;  // translated name
    private String supplier;  // translated description

    public ItemDetail() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }
}
