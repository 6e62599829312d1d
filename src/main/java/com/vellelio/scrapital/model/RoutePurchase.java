/*
 * Names one purchase chosen for the route map by the publication's id and its type. Both are kept
 * as text and stay null until the setters fill them.
 */
package com.vellelio.scrapital.model;

/**
 * A purchase picked for the route map.
 */
public class RoutePurchase {

    private String publicationId;  // publication id
    private String publicationType;  // publication type

    public RoutePurchase() {
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationType() {
        return publicationType;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }
}
