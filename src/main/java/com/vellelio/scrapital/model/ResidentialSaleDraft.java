package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * The residential sale form draft; its names do not match the form's values.
 */
public class ResidentialSaleDraft {

    private Double unitCost;  // latitude
    private Double totalCost;  // longitude
    private String deliveryDate;  // address text
    private String productCode;  // title
    private String supplier;  // category id
    private String purchaseDate;  // subcategory id
    private String buyer;  // description
    private String currency;  // quantity
    private String invoiceNumber;  // price
    private String notes;  // currency id
    private String status;  // quantity unit id
    private String remarks;  // harvest hour
    private String reference;  // location as LatLng text
    private ArrayList<PickedImage> items;

    public ResidentialSaleDraft() {
    }

    public Double getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(double unitCost) {
        this.unitCost = unitCost;
    }

    public Double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public ArrayList<PickedImage> getItems() {
        return items;
    }

    public void setItems(ArrayList<PickedImage> items) {
        this.items = items;
    }
}
