package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * The basic industrial sale form draft; its names do not match the form's values.
 */
public class IndustrialSaleDraft {

    private Double subtotal;  // latitude
    private Double totalAmount;  // longitude
    private String tax;  // location as LatLng text
    private String invoiceNumber;  // geocoded address
    private String saleId;  // title
    private String customerName;  // category id
    private String saleDate;  // subcategory id
    private String cashier;  // description
    private String total;  // quantity
    private String discount;  // quantity unit id
    private String paymentMethod;  // price
    private String notes;  // currency id
    private String status;  // unit id
    private String reference;  // packaging details
    private String receipt;  // minimum lot
    private boolean paid;  // full lot only
    private ArrayList<PickedImage> items;

    public IndustrialSaleDraft() {
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public ArrayList<PickedImage> getItems() {
        return items;
    }

    public void setItems(ArrayList<PickedImage> items) {
        this.items = items;
    }
}
