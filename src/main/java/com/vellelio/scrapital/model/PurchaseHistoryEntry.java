/*
 * Holds one purchase row as strings. The row covers the order and publication ids, buyer and
 * seller ids and names, date, price, currency and unit fields, and auction values. It also keeps
 * the title, four images, five rating values and three comments. Eight getters expose the order
 * id, publication id, date, seller, type, title, first image and seller rating comment. Sorting
 * through compareTo puts later purchases first by comparing the datetime text.
 */
package com.vellelio.scrapital.model;

/**
 * One purchase of the history, filled from the JSON names and read under other names.
 */
public class PurchaseHistoryEntry implements Comparable<PurchaseHistoryEntry> {

    /**
     * Returned as getOrderId; idPublishing is likewise returned as getPublicationId.
     */
    private String idSell;
    private String idPublishing;
    private String idUserBuyer;
    private String idUserSeller;
    /**
     * Returned as getPurchaseDate and read on both sides by compareTo, so every entry in a sorted
     * list needs it set.
     */
    private String datetime;
    private String price;
    /**
     * seller and buyer hold names, apart from the idUserSeller and idUserBuyer fields.
     */
    private String seller;
    String buyer;
    private String sign;
    private String currency;
    private String unit;
    private String auctionCurrencySign;
    private String auctionCurrency;
    private String auctionUnitShortName;
    private String directSellingPrice;
    private String publicationType;
    private String titlePublishing;
    /**
     * getImage returns img1 only; img2 to img4 are stored beside it.
     */
    private String img1;
    private String img2;
    private String img3;
    private String img4;
    /**
     * These five rating values arrive as text through their setters and are kept as set.
     */
    private String sellerAttention;
    private String sellerDelivery;
    private String sellerProduct;
    private String buyerCommunication;
    private String buyerPayment;
    /**
     * Returned unchanged, so a test for an unrated entry must check for the text "null" as well as
     * a real null.
     */
    private String sellerComment1;
    String buyerComment1;
    private String buyerComment2;
    private String catLang;

    public PurchaseHistoryEntry() {
    }

    // newest first: rows show the time since datetime ("yyyy-MM-dd HH:mm:ss", so text order is time order)
    @Override
    public int compareTo(PurchaseHistoryEntry other) {
        // Arguments are swapped for descending order. Take this entry at 09:00 and another at
        // 10:00 on the same day: "10:00" compares greater, so the result is positive and this
        // entry sorts after the later one. A null datetime on either side throws
        // NullPointerException.
        return other.datetime.compareTo(datetime);
    }

    public String getOrderId() {
        return idSell;
    }

    public void setIdSell(String idSell) {
        this.idSell = idSell;
    }

    public String getPublicationId() {
        return idPublishing;
    }

    public void setIdPublishing(String idPublishing) {
        this.idPublishing = idPublishing;
    }

    public void setIdUserBuyer(String idUserBuyer) {
        this.idUserBuyer = idUserBuyer;
    }

    public void setIdUserSeller(String idUserSeller) {
        this.idUserSeller = idUserSeller;
    }

    public String getPurchaseDate() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setAuctionCurrencySign(String auctionCurrencySign) {
        this.auctionCurrencySign = auctionCurrencySign;
    }

    public void setAuctionCurrency(String auctionCurrency) {
        this.auctionCurrency = auctionCurrency;
    }

    public void setAuctionUnitShortName(String auctionUnitShortName) {
        this.auctionUnitShortName = auctionUnitShortName;
    }

    public void setDirectSellingPrice(String directSellingPrice) {
        this.directSellingPrice = directSellingPrice;
    }

    public String getPublicationType() {
        return publicationType;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }

    public String getTitle() {
        return titlePublishing;
    }

    public void setTitlePublishing(String titlePublishing) {
        this.titlePublishing = titlePublishing;
    }

    public String getImage() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public void setImg3(String img3) {
        this.img3 = img3;
    }

    public void setImg4(String img4) {
        this.img4 = img4;
    }

    public void setSellerAttention(String sellerAttention) {
        this.sellerAttention = sellerAttention;
    }

    public void setSellerDelivery(String sellerDelivery) {
        this.sellerDelivery = sellerDelivery;
    }

    public void setSellerProduct(String sellerProduct) {
        this.sellerProduct = sellerProduct;
    }

    public void setBuyerCommunication(String buyerCommunication) {
        this.buyerCommunication = buyerCommunication;
    }

    public void setBuyerPayment(String buyerPayment) {
        this.buyerPayment = buyerPayment;
    }

    // the buyer's rating comment on the seller, "null" until rated
    public String getSellerRatingComment() {
        return sellerComment1;
    }

    public void setSellerComment1(String sellerComment1) {
        this.sellerComment1 = sellerComment1;
    }

    public void setBuyerComment1(String buyerComment1) {
        this.buyerComment1 = buyerComment1;
    }

    public void setBuyerComment2(String buyerComment2) {
        this.buyerComment2 = buyerComment2;
    }

    public void setCatLang(String catLang) {
        this.catLang = catLang;
    }
}
