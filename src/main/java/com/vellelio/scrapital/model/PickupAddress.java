package com.vellelio.scrapital.model;

/**
 * A saved pickup address suggestion.
 */
public class PickupAddress {

    private String location;
    private String harvestHour;

    public PickupAddress() {
    }

    public String getLocation() {
        return location;
    }

    public void setUsername(String username) {
        this.location = username;
    }

    public String getHarvestHour() {
        return harvestHour;
    }

    public void setPassword(String password) {
        this.harvestHour = password;
    }
}
