package com.vellelio.scrapital.model;

/**
 * A map that can be bought.
 */
public class PurchasableMap {

    private String name;  // map id
    private String street;  // translated name
    private String city;  // HTML description
    private String postalCode;  // image file
    private String country;  // price in credits

    public PurchasableMap() {
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
