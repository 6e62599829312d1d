package com.vellelio.scrapital.model;

/**
 * A question on a publication.
 */
public class Question {

    private String customer;  // question text
    private String dueDate;  // answer, "null" while unanswered
    private String total;  // asker's user name
    private String tax;  // publication title
    private String notes;  // question id

    public Question() {
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
