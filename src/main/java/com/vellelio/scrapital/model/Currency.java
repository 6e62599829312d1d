package com.vellelio.scrapital.model;

/**
 * A currency of the catalogue.
 */
public class Currency {

    private String accountId;  // currency id
    private String holderName;  // currency name
    private String balance;  // currency sign
    private String currency;  // active flag
    private String status;  // conversion rate

    public Currency() {
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
