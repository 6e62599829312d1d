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

    public String getBuyer() {
        return buyer;
    }

    public String getSaleType() {
        return getPublicationType();
    }

    public String getSaleTitle() {
        return getTitle();
    }

    public String getSaleImage() {
        return getImage();
    }

    public void setSellerComment2(String sellerComment2) {
        this.sellerComment2 = sellerComment2;
    }

    // the seller's rating comment on the buyer, "null" until rated
    public String getBuyerRatingComment() {
        return buyerComment1;
    }
}
