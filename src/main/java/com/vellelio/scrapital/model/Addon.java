package com.vellelio.scrapital.model;

/**
 * A publication add-on.
 */
public class Addon {

    private String title;  // add-on id
    private String year;  // add-on label
    private String publisher;  // cost in credits
    private boolean available;  // already active on the publication

    public Addon() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
