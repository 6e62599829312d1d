package com.vellelio.scrapital.model;

/**
 * A subcategory.
 */
public class Subcategory {

    private String recipient;  // subcategory id
    private String street;  // category id
    private String city;  // subcategory name
    private String zip;  // description
    private String phone;  // image file

    public Subcategory() {
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
