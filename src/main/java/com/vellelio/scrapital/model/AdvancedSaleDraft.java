/*
 * A mutable holder for one advanced sale while it is being built. Every field starts empty (null
 * strings and list, false flags) and is filled through setters. Setters and getters often have
 * different names for the same field, and several getter pairs read a single field, so any rename
 * must follow the field, not the method name. The image list is stored and returned by reference,
 * never copied.
 */
package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * The advanced-publication draft: PasoUnoFragment and PublishStepFragment fill it with Spanish
 * setters, CargaImagenes adds the images, PublicarAvanzadaTask reads it with English getters.
 */
public class AdvancedSaleDraft {

    /**
     * All text values, the numbers and dates included, stay null until their setter runs.
     */
    private String category;
    private String subcategory;
    private String unitQuantity;
    private String title;
    private String description;
    private String quantity;
    private String price;
    private String currency;
    private String unit;
    private String location;
    private String latitude;
    private String longitude;
    private String packDetails;
    private String minPurchase;
    private String startDate;
    private String finishDate;
    private String endDate;
    private String startPrice;
    private String directPrice;
    private String passMin;
    /**
     * The three flags read false until they are set.
     */
    private boolean finishWhenPriceReached;
    private boolean publishLikeFuture;
    private boolean completeLot;
    /**
     * Null until setItems runs; getItems and getPairs both return this very list.
     */
    private ArrayList<PickedImage> items;

    public AdvancedSaleDraft() {
    }

    /**
     * setCategoryId fills category, which getCategory reads back.
     */
    public void setCategoryId(String categoryId) {
        this.category = categoryId;
    }

    public String getCategory() {
        return category;
    }

    public void setSubcategoryId(String subcategoryId) {
        this.subcategory = subcategoryId;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setUnitQuantity(String unitQuantity) {
        this.unitQuantity = unitQuantity;
    }

    public String getUnitQuantity() {
        return unitQuantity;
    }

    public void setTitulo(String titulo) {
        this.title = titulo;
    }

    public String getTitle() {
        return title;
    }

    public void setDescripcion(String descripcion) {
        this.description = descripcion;
    }

    public String getDescription() {
        return description;
    }

    /**
     * setCantidadDisponible fills quantity, which getQuantity reads.
     */
    public void setCantidadDisponible(String cantidadDisponible) {
        this.quantity = cantidadDisponible;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setPrecio(String precio) {
        this.price = precio;
    }

    public String getPrice() {
        return price;
    }

    public void setIdMoneda(String idMoneda) {
        this.currency = idMoneda;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Reads the same field as getCurrency, so the two always agree; setIdMoneda sets both at once.
     */
    public String getStartCurrency() {
        return currency;
    }

    public void setIdUnidad(String idUnidad) {
        this.unit = idUnidad;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Same field as getUnit; setIdUnidad sets both.
     */
    public String getStartUnit() {
        return unit;
    }

    /**
     * The address goes into location, which getLocation reads.
     */
    public void setDireccion(String direccion) {
        this.location = direccion;
    }

    public String getLocation() {
        return location;
    }

    public void setLatitud(String latitud) {
        this.latitude = latitud;
    }

    /**
     * getLatitud and getLatitude return the same value, as do getLongitud and getLongitude.
     */
    public String getLatitud() {
        return latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitud(String longitud) {
        this.longitude = longitud;
    }

    public String getLongitud() {
        return longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setDetallesEmbalaje(String detallesEmbalaje) {
        this.packDetails = detallesEmbalaje;
    }

    // the packaging details typed at step two, as the auction form sends them
    public String getPackDetails() {
        return packDetails;
    }

    /**
     * setCantidadLote fills minPurchase, which getMinPurchase returns.
     */
    public void setCantidadLote(String cantidadLote) {
        this.minPurchase = cantidadLote;
    }

    public String getMinPurchase() {
        return minPurchase;
    }

    /**
     * The date setters map as follows: setFechaIniFutEjer to startDate, setFechaFinFutEjer to
     * finishDate and setFechaFin to endDate. Dates are kept as given, with no parsing.
     */
    public void setFechaIniFutEjer(String fechaIniFutEjer) {
        this.startDate = fechaIniFutEjer;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setFechaFinFutEjer(String fechaFinFutEjer) {
        this.finishDate = fechaFinFutEjer;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFechaFin(String fechaFin) {
        this.endDate = fechaFin;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * setOfertaInicial fills startPrice, setPrecioVentaDirecta fills directPrice and setPasoMin
     * fills passMin.
     */
    public void setOfertaInicial(String ofertaInicial) {
        this.startPrice = ofertaInicial;
    }

    public String getStartPrice() {
        return startPrice;
    }

    public void setPrecioVentaDirecta(String precioVentaDirecta) {
        this.directPrice = precioVentaDirecta;
    }

    public String getDirectPrice() {
        return directPrice;
    }

    public void setPasoMin(String pasoMin) {
        this.passMin = pasoMin;
    }

    public String getPassMin() {
        return passMin;
    }

    /**
     * setFinaliza, setFuturo and setLoteCompleto set finishWhenPriceReached, publishLikeFuture and
     * completeLot.
     */
    public void setFinaliza(boolean finaliza) {
        this.finishWhenPriceReached = finaliza;
    }

    public boolean isFinishWhenPriceReached() {
        return finishWhenPriceReached;
    }

    public void setFuturo(boolean futuro) {
        this.publishLikeFuture = futuro;
    }

    public boolean isPublishLikeFuture() {
        return publishLikeFuture;
    }

    public void setLoteCompleto(boolean loteCompleto) {
        this.completeLot = loteCompleto;
    }

    public boolean isCompleteLot() {
        return completeLot;
    }

    /**
     * Returns the stored list itself, so adding to it changes the draft; getPairs returns the same
     * list under another name.
     */
    public ArrayList<PickedImage> getItems() {
        return items;
    }

    public ArrayList<PickedImage> getPairs() {
        return items;
    }

    /**
     * Replaces the list reference. Passing null makes both getters return null.
     */
    public void setItems(ArrayList<PickedImage> items) {
        this.items = items;
    }
}
