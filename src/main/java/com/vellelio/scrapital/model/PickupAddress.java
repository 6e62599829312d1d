/*
 * Pairs a pickup location with a harvest hour, both stored as plain text and returned unchanged.
 */
package com.vellelio.scrapital.model;

/**
 * A saved pickup address suggestion.
 */
public class PickupAddress {

    private String location;
    /**
     * The hour is text; no time format is checked here.
     */
    private String harvestHour;

    public PickupAddress() {
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHarvestHour() {
        return harvestHour;
    }

    public void setHarvestHour(String harvestHour) {
        this.harvestHour = harvestHour;
    }
}
