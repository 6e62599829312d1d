/*
 * Carries one credit-history row as nine strings, built empty and then filled through setters.
 * Five of them have getters: operation date, credits, publication title, addon name and operation
 * name. Those five are all a reader can get back from this object.
 */
package com.vellelio.scrapital.model;

/**
 * One movement of the credit history.
 */
public class CreditMovement {

    private String idHistory;
    private String idUser;
    /**
     * Kept as the raw text it was set with; no date parsing or format check happens here.
     */
    private String operationDate;
    /**
     * Credits are text, not a number, so any sum or comparison must parse the string first and
     * must handle a null or non-numeric value at that point.
     */
    private String credits;
    private String titlePublishing;
    private String idPublishing;
    private String addonName;
    private String language;
    private String operationName;

    public CreditMovement() {
    }

    public void setIdHistory(String idHistory) {
        this.idHistory = idHistory;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getTitlePublishing() {
        return titlePublishing;
    }

    public void setTitlePublishing(String titlePublishing) {
        this.titlePublishing = titlePublishing;
    }

    public void setIdPublishing(String idPublishing) {
        this.idPublishing = idPublishing;
    }

    public String getAddonName() {
        return addonName;
    }

    public void setAddonName(String addonName) {
        this.addonName = addonName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
