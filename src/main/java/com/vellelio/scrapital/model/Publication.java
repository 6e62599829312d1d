/*
 * Holds one listing: text, up to four images, location, price and currency, category, unit,
 * auction values, seller, stock, rating, status and carriers. Every value is a String except the
 * carrier list. Aliased accessors share one field, so whichever setter runs last wins. For
 * example, setId("7") then setIdPublishing("9") leaves getId and getProductId both returning "9".
 * Instances sort by numeric id through compareTo.
 */
package com.vellelio.scrapital.model;

import java.util.ArrayList;

/**
 * A listing as the publication tasks read it from JSON. The tasks fill some values through
 * differently named setters, and the screens read some through differently named getters; each
 * such group shares one field.
 */
public class Publication implements Comparable<Publication> {

    /**
     * Written by setId and setIdPublishing and read by getId and getProductId; compareTo parses
     * it, so it must hold a decimal integer before any sort.
     */
    private String id;
    private String title;
    private String description;
    /**
     * image1 has three setters (setImage, setImage1, setImgPublishing1) and two getters (getImage,
     * getImage1). image2 to image4 each take a plain setter and an ImgPublishing setter and have
     * one getter.
     */
    private String image1;
    private String image2;
    private String image3;
    private String image4;
    private String country;
    private String state;
    private String city;
    private String price;
    private String slug;
    /**
     * set by setDateEnd or setEndDate and read by getDateEnd, getEndDate and getExpirationDate,
     * all returning the same text.
     */
    private String dateEnd;
    /**
     * setStartDate and setDateStart both write this field.
     */
    private String startDate;
    private String date;
    /**
     * Written by setPublicationType and read back only through getType.
     */
    private String publicationType;
    /**
     * setCategory, setIdCategory and setCategoryId all write this one field, so its value alone
     * does not show which setter filled it.
     */
    private String category;
    /**
     * subcategory works the same way: three setters, one field, read by getSubcategory.
     */
    private String subcategory;
    private String categoryLang;
    private String categorySlug;
    private String subcategorySlug;
    /**
     * getSign and getPricePrefix return this same text. currency is likewise returned by both
     * getCurrency and getPriceSuffix.
     */
    private String sign;
    private String currency;
    /**
     * setUnit and setQuantityUnit both write unit. unitShortName is a separate field, written by
     * setUnitShortName or setShortName and read as getUnitShortName or getCustomUnit.
     */
    private String unit;
    private String unitShortName;
    private String finishPriceReached;
    private String startOffer;
    /**
     * The auction sign, currency and unit fields are kept apart from sign, currency, unit and
     * unitShortName; nothing here falls back from one set to the other.
     */
    private String auctionCurrencySign;
    private String auctionCurrency;
    private String auctionUnitName;
    private String auctionUnitShortName;
    private String directSellingPrice;
    /**
     * Read back only through getMinIncrement.
     */
    private String minOfferAmount;
    /**
     * Text, not a boolean, written by setIsFuture or setFuture; callers compare its string value.
     */
    private String isFuture;
    /**
     * Read back through getPerformDate; the finish date has its own plain pair.
     */
    private String performStartDate;
    private String performFinishDate;
    /**
     * The coordinates are text here, unlike the Double pair in the sale draft, so they need
     * parsing to double before they can build a map position.
     */
    private String latitude;
    private String longitude;
    /**
     * setSellerName, setSellerUsername and setUsername all write this field; the last one called
     * decides what getSellerName returns.
     */
    private String sellerName;
    /**
     * setUserId and setIdUser both write this field.
     */
    private String userId;
    private String quantityAvailable;
    private String minPurchase;
    private String packDetails;
    /**
     * getRating and getRatingText return the same string; getRatingText does no formatting.
     */
    private String rating;
    /**
     * getStatus, getActiveStatus and getActiveFlag all return this one field.
     */
    private String status;
    private String lastBid;
    /**
     * Null until setCarriers is called; the list is stored and returned by reference, so changes a
     * caller makes to it show here.
     */
    private ArrayList<Carrier> carriers;

    public Publication() {
    }

    // ordered by id as a number: no caller fixes another order
    @Override
    public int compareTo(Publication other) {
        // Long.valueOf parses both ids, so "9" sorts before "10", where string order would put
        // "10" first. A null or non-numeric id on either side throws NumberFormatException, and so
        // does an id above Long.MAX_VALUE.
        return Long.valueOf(id).compareTo(Long.valueOf(other.id));
    }

    public String getId() {
        return id;
    }

    public String getProductId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Overwrites the same field as setId, so it also changes the sort position.
     */
    public void setIdPublishing(String idPublishing) {
        this.id = idPublishing;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitlePublishing(String titlePublishing) {
        this.title = titlePublishing;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionPublishing(String descriptionPublishing) {
        this.description = descriptionPublishing;
    }

    public String getImage() {
        return image1;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage(String image) {
        this.image1 = image;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public void setImgPublishing1(String imgPublishing1) {
        this.image1 = imgPublishing1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setImgPublishing2(String imgPublishing2) {
        this.image2 = imgPublishing2;
    }

    public String getImage3() {
        return image3;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public void setImgPublishing3(String imgPublishing3) {
        this.image3 = imgPublishing3;
    }

    public String getImage4() {
        return image4;
    }

    public void setImage4(String image4) {
        this.image4 = image4;
    }

    public void setImgPublishing4(String imgPublishing4) {
        this.image4 = imgPublishing4;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getEndDate() {
        return dateEnd;
    }

    public String getExpirationDate() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setEndDate(String endDate) {
        this.dateEnd = endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setDateStart(String dateStart) {
        this.startDate = dateStart;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return publicationType;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setIdCategory(String idCategory) {
        this.category = idCategory;
    }

    public void setCategoryId(String categoryId) {
        this.category = categoryId;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setIdSubcategory(String idSubcategory) {
        this.subcategory = idSubcategory;
    }

    public void setSubcategoryId(String subcategoryId) {
        this.subcategory = subcategoryId;
    }

    public void setCategoryLang(String categoryLang) {
        this.categoryLang = categoryLang;
    }

    public void setCategorySlug(String categorySlug) {
        this.categorySlug = categorySlug;
    }

    public void setSubcategorySlug(String subcategorySlug) {
        this.subcategorySlug = subcategorySlug;
    }

    public String getSign() {
        return sign;
    }

    public String getPricePrefix() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceSuffix() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setQuantityUnit(String quantityUnit) {
        this.unit = quantityUnit;
    }

    public String getUnitShortName() {
        return unitShortName;
    }

    public String getCustomUnit() {
        return unitShortName;
    }

    public void setUnitShortName(String unitShortName) {
        this.unitShortName = unitShortName;
    }

    public void setShortName(String shortName) {
        this.unitShortName = shortName;
    }

    public void setFinishPriceReached(String finishPriceReached) {
        this.finishPriceReached = finishPriceReached;
    }

    public String getStartOffer() {
        return startOffer;
    }

    public void setStartOffer(String startOffer) {
        this.startOffer = startOffer;
    }

    public void setAuctionCurrencySign(String auctionCurrencySign) {
        this.auctionCurrencySign = auctionCurrencySign;
    }

    public void setAuctionCurrency(String auctionCurrency) {
        this.auctionCurrency = auctionCurrency;
    }

    public void setAuctionUnitName(String auctionUnitName) {
        this.auctionUnitName = auctionUnitName;
    }

    public void setAuctionUnitShortName(String auctionUnitShortName) {
        this.auctionUnitShortName = auctionUnitShortName;
    }

    public String getDirectSellingPrice() {
        return directSellingPrice;
    }

    public void setDirectSellingPrice(String directSellingPrice) {
        this.directSellingPrice = directSellingPrice;
    }

    public String getMinIncrement() {
        return minOfferAmount;
    }

    public void setMinOfferAmount(String minOfferAmount) {
        this.minOfferAmount = minOfferAmount;
    }

    public String getIsFuture() {
        return isFuture;
    }

    public void setIsFuture(String isFuture) {
        this.isFuture = isFuture;
    }

    public void setFuture(String future) {
        this.isFuture = future;
    }

    public String getPerformDate() {
        return performStartDate;
    }

    public void setPerformStartDate(String performStartDate) {
        this.performStartDate = performStartDate;
    }

    public String getPerformFinishDate() {
        return performFinishDate;
    }

    public void setPerformFinishDate(String performFinishDate) {
        this.performFinishDate = performFinishDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerUsername(String sellerUsername) {
        this.sellerName = sellerUsername;
    }

    public void setUsername(String username) {
        this.sellerName = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setIdUser(String idUser) {
        this.userId = idUser;
    }

    public String getQuantityAvailable() {
        return quantityAvailable;
    }

    public void setQuantityAvailable(String quantityAvailable) {
        this.quantityAvailable = quantityAvailable;
    }

    public String getMinPurchase() {
        return minPurchase;
    }

    public void setMinPurchase(String minPurchase) {
        this.minPurchase = minPurchase;
    }

    public String getPackDetails() {
        return packDetails;
    }

    public void setPackDetails(String packDetails) {
        this.packDetails = packDetails;
    }

    public String getRating() {
        return rating;
    }

    public String getRatingText() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getStatus() {
        return status;
    }

    public String getActiveStatus() {
        return status;
    }

    public String getActiveFlag() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastBid(String lastBid) {
        this.lastBid = lastBid;
    }

    public ArrayList<Carrier> getCarriers() {
        return carriers;
    }

    public void setCarriers(ArrayList<Carrier> carriers) {
        this.carriers = carriers;
    }
}
