package com.vellelio.scrapital.model;

/**
 * A purchase picked for the route map.
 */
public class RoutePurchase {

    private String color;  // publication id
    private String label;  // publication type

    public RoutePurchase() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
