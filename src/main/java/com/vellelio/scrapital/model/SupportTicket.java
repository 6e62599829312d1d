/*
 * Carries the five text fields of a payment record between screens. CreditPackagesTask puts an
 * empty one into AppState before starting a PayPal payment. PaymentConfirmTask posts description
 * as id_pago, assignee as monto, subject as moneda, createdAt as fecha and status as estado.
 */
package com.vellelio.scrapital.model;

/**
 * A PayPal payment record.
 */
public class SupportTicket {

    private String assignee;  // amount
    private String subject;  // currency code
    private String description;  // payment id
    private String createdAt;
    private String status;

    public SupportTicket() {
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
