/*
 * Plain holder for a unit of measure: an id, a full name and a short name, each kept as text, all
 * null after the empty constructor until its setter fills it.
 */
package com.vellelio.scrapital.model;

/**
 * A quantity unit.
 */
public class QuantityUnit {

    private String id;  // unit id
    private String name;  // unit name
    private String shortName;  // unit short name

    public QuantityUnit() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
