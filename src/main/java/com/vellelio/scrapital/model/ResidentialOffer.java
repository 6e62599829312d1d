package com.vellelio.scrapital.model;

/**
 * An offer on a residential publication.
 */
public class ResidentialOffer {

    private String customerName;  // bidder
    private String reservationId;  // offer id
    private String status;  // offer shown
    private String roomNumber;  // offer state

    public ResidentialOffer() {
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }
}
