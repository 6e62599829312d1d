package com.vellelio.scrapital.state;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelio.scrapital.model.BookInfo;
import com.vellelio.scrapital.model.DeliveryAddress;
import com.vellelio.scrapital.model.Location2;
import com.vellelio.scrapital.model.Product;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.model.PurchaseHistoryEntry;
import com.vellelio.scrapital.model.PurchaseRecord;
import com.vellelio.scrapital.model.SaleHistoryEntry;
import com.vellelio.scrapital.model.SaleRecord;
import com.vellelio.scrapital.model.Shipment;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide session: the signed-in user and the values screens and tasks hand to each other.
 */
public class AppState {

    private static final AppState instance = new AppState();

    private String userId;
    private String locale;
    private String address;  // the user's e-mail
    private String publicationId;  // the user's password
    private String status;  // the session id
    private String token;  // the user name
    private String deviceId;  // "new maps" flag, "0" gives a gift map
    private String subject;  // promo-date (free-trial) flag, "true" or "false"
    private String guestMode;
    private String city;  // the user's credit balance
    private int count;  // id of the last drawer item
    private String title;  // number of unanswered questions
    private boolean loggedIn;
    private boolean enabled;
    private boolean loading;
    private String message;  // seller id (id_user) of the product on screen
    private String endDate;  // id_publishing of the product on screen
    private String startDate;  // min_offer_mount of the product on screen
    private boolean premium;  // the product on screen has offers
    private ArrayList<Publication> favorites;  // my residential products
    private ArrayList<Publication> nearby;  // products of the grid on screen
    private ArrayList<Publication> results;  // the wishlist
    private ArrayList<Shipment> categories;
    private ArrayList<DeliveryAddress> regions;  // subcategories
    private List<String> searchTerms;  // chosen add-on ids
    private ArrayList<String> errors;  // chosen carrier ids
    private int page;  // cost of the chosen add-ons in credits
    private ArrayList<BookInfo> images;  // add-on catalogue
    private Product mapInfo;  // advanced sale draft
    private SaleRecord paymentMethod;  // basic industrial sale draft
    private PurchaseRecord filter;  // residential sale draft
    private View mainView;  // root view of the advanced sale's first step
    private String description;  // sale funnel step marker
    private String expiration;  // title typed in the sale form
    private String imageUrl;  // sale flow: "BASICA", "AVANZADA" or "RESIDENCIAL"
    private String amount;  // pending credit purchase
    private String currency;  // currency of the pending credit purchase
    private SupportTicket supportTicket;  // PayPal payment record
    private GridView grid;
    private LinearLayout container;
    private RelativeLayout rootLayout;
    private ArrayList<PurchaseHistoryEntry> areas;  // my purchases
    private ArrayList<SaleHistoryEntry> items = new ArrayList<>();  // my sales
    private ArrayList<SaleHistoryEntry> offers;  // my sales, as listed
    private ArrayList<Tag> alerts;  // purchases picked for the route map
    private Location2 selectedOffer;  // map picked in the maps grid
    private Object notifications;

    private AppState() {
    }

    public static AppState getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRegistrationStatus() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGuestMode() {
        return guestMode;
    }

    public void setGuestMode(String guestMode) {
        this.guestMode = guestMode;
    }

    /** The promo-date flag: the server's promo date is the free-trial period. */
    public String getFreeTrial() {
        return subject;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getMessage() {
        return message;
    }

    public String getPublicationOwnerId() {
        return message;
    }

    public String getPublicationUserId() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public ArrayList<Publication> getFavorites() {
        return favorites;
    }

    public void setFavorites(ArrayList<Publication> favorites) {
        this.favorites = favorites;
    }

    public ArrayList<Publication> getNearby() {
        return nearby;
    }

    public void setNearby(ArrayList<Publication> nearby) {
        this.nearby = nearby;
    }

    public ArrayList<Publication> getResults() {
        return results;
    }

    public void setResults(ArrayList<Publication> results) {
        this.results = results;
    }

    public void setCategories(ArrayList<Shipment> categories) {
        this.categories = categories;
    }

    public ArrayList<DeliveryAddress> getRegions() {
        return regions;
    }

    public void setRegions(ArrayList<DeliveryAddress> regions) {
        this.regions = regions;
    }

    public List<String> getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(List<String> searchTerms) {
        this.searchTerms = searchTerms;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public ArrayList<BookInfo> getImages() {
        return images;
    }

    public void setImages(ArrayList<BookInfo> images) {
        this.images = images;
    }

    public Product getMapInfo() {
        return mapInfo;
    }

    public void setMapInfo(Product mapInfo) {
        this.mapInfo = mapInfo;
    }

    public void setProduct(Product product) {
        this.mapInfo = product;
    }

    public SaleRecord getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(SaleRecord paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PurchaseRecord getFilter() {
        return filter;
    }

    public void setFilter(PurchaseRecord filter) {
        this.filter = filter;
    }

    public View getMainView() {
        return mainView;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public SupportTicket getSortOrder() {
        return supportTicket;
    }

    public void setSupportTicket(SupportTicket supportTicket) {
        this.supportTicket = supportTicket;
    }

    public GridView getGrid() {
        return grid;
    }

    public void setGrid(GridView grid) {
        this.grid = grid;
    }

    public LinearLayout getContainer() {
        return container;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public void setRootLayout(RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public ArrayList<PurchaseHistoryEntry> getAreas() {
        return areas;
    }

    public void setAreas(ArrayList<PurchaseHistoryEntry> areas) {
        this.areas = areas;
    }

    public ArrayList<SaleHistoryEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<SaleHistoryEntry> items) {
        this.items = items;
    }

    public ArrayList<SaleHistoryEntry> getOffers() {
        return offers;
    }

    public void setOffers(ArrayList<SaleHistoryEntry> offers) {
        this.offers = offers;
    }

    public ArrayList<Tag> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<Tag> alerts) {
        this.alerts = alerts;
    }

    public Location2 getSelectedOffer() {
        return selectedOffer;
    }

    public void setSelectedOffer(Location2 selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    public void setNotifications(Object notifications) {
        this.notifications = notifications;
    }
}
