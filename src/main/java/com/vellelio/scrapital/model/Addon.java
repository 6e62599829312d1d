/*
 * A mutable bean for one add-on, filled through setters after the no-argument constructor. The
 * cost is kept as text, not as a number, and active stays false until it is set.
 */
package com.vellelio.scrapital.model;

/**
 * A publication add-on.
 */
public class Addon {

    private String id;  // add-on id
    private String label;  // add-on label
    private String cost;  // cost in credits
    private boolean active;  // already active on the publication

    public Addon() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
