/*
 * Holds one offer made on a residential listing. FetchOffersTask creates one per entry of the
 * server's offers array, copying id_offer, username, offer and status into offerId, username,
 * amount and offerStatus. Every value, the amount included, is kept as the text the server sent.
 */
package com.vellelio.scrapital.model;

/**
 * An offer on a residential publication.
 */
public class ResidentialOffer {

    private String username;  // bidder
    private String offerId;  // offer id
    private String amount;  // offer shown
    private String offerStatus;  // offer state

    public ResidentialOffer() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOfferStatus() {
        return offerStatus;
    }

    public void setOfferStatus(String offerStatus) {
        this.offerStatus = offerStatus;
    }
}
