package com.vellelio.scrapital.model;

/**
 * One sale of the history: the same record as a purchase, read under the sales screen's names.
 */
public class SaleHistoryEntry extends PurchaseHistoryEntry {

    private String sellerComment2;

    public SaleHistoryEntry() {
    }

    public String getSaleId() {
        return getOrderId();
    }

    public String getSaleDate() {
        return getPurchaseDate();
    }

    public String getStatus() {
        return buyer;
    }

    public String getTax() {
        return getTotal();
    }

    public String getQuantity() {
        return getReference();
    }

    public String getUnitPrice() {
        return getBrand();
    }

    public void setSellerComment2(String sellerComment2) {
        this.sellerComment2 = sellerComment2;
    }

    // the seller's rating comment on the buyer, "null" until rated
    public String getComment() {
        return buyerComment1;
    }
}
