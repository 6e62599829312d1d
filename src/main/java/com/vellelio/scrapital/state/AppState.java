/*
 * Holds the process-wide session as one instance reached through getInstance, so values one screen
 * or task writes are read later by another. Most of the servicios tasks read userId when they
 * build their forms, and PurchaseTask reads currentPublicationId. The two tracking tasks read the
 * pending credit purchase or the sale-funnel fields, then set them to null after a successful
 * report. Fields are plain and unsynchronized, and apart from sales they start null, false or 0
 * until set.
 */
package com.vellelio.scrapital.state;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelio.scrapital.model.Addon;
import com.vellelio.scrapital.model.Subcategory;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.AdvancedSaleDraft;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.model.PurchaseHistoryEntry;
import com.vellelio.scrapital.model.ResidentialSaleDraft;
import com.vellelio.scrapital.model.SaleHistoryEntry;
import com.vellelio.scrapital.model.IndustrialSaleDraft;
import com.vellelio.scrapital.model.Category;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.model.RoutePurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide session: the signed-in user and the values screens and tasks hand to each other.
 */
public class AppState {

    /**
     * Built during class initialization, which the JVM runs once, so getInstance needs no lock and
     * never returns null.
     */
    private static final AppState instance = new AppState();

    /**
     * PurchaseTask and its subclasses, RateTask, SendAnswerTask, SendQuestionTask,
     * QuestionsGridTask and TrackPublicacionesTask read this in form(), each time a request is
     * built; TrackCompraCreditosTask takes its user id as an argument instead.
     */
    private String userId;
    private String locale;
    private String email;  // the user's e-mail
    private String password;  // the user's password
    private String sessionId;  // the session id
    private String username;  // the user name
    private String deviceId;  // "new maps" flag, "0" gives a gift map
    private String subject;  // promo-date (free-trial) flag, "true" or "false"
    private String guestMode;
    private String creditBalance;  // the user's credit balance
    /**
     * An int, so it reads 0 until setDrawerItemId is called.
     */
    private int drawerItemId;  // id of the last drawer item
    private String unansweredQuestions;  // number of unanswered questions
    private boolean productOpenedFromFavorites;
    private boolean sellerTypeVisible;
    private boolean loading;
    private String sellerId;  // seller id (id_user) of the product on screen
    private String currentPublicationId;  // id_publishing of the product on screen
    private String minOfferAmount;  // min_offer_mount of the product on screen
    private boolean hasOffers;  // the product on screen has offers
    private ArrayList<Publication> residentialProducts;  // my residential products
    private ArrayList<Publication> gridProducts;  // products of the grid on screen
    private ArrayList<Publication> wishlist;  // the wishlist
    private ArrayList<Category> categories;
    private ArrayList<Subcategory> subcategories;  // subcategories
    private List<String> selectedAddonIds;  // chosen add-on ids
    private ArrayList<String> selectedCarrierIds;  // chosen carrier ids
    /**
     * Starts at 0; it is stored as given and is not recomputed here from selectedAddonIds.
     */
    private int addonsCost;  // cost of the chosen add-ons in credits
    private ArrayList<Addon> addons;  // add-on catalogue
    /**
     * Each sale flow has its own field, so setting one draft does not touch the other two.
     */
    private AdvancedSaleDraft advancedSaleDraft;  // advanced sale draft
    private IndustrialSaleDraft industrialSaleDraft;  // basic industrial sale draft
    private ResidentialSaleDraft residentialSaleDraft;  // residential sale draft
    private View mainView;  // root view of the advanced sale's first step
    /**
     * TrackPublicacionesTask reads this field, saleTitle and saleType when it is constructed. A
     * successful report sets all three to null, and a failed report leaves them set.
     */
    private String saleStep;  // sale funnel step marker
    private String saleTitle;  // title typed in the sale form
    private String saleType;  // sale flow: "BASICA", "AVANZADA" or "RESIDENCIAL"
    /**
     * TrackCompraCreditosTask sets this and currency to null once its report succeeds; a failed
     * report leaves both set.
     */
    private String amount;  // pending credit purchase
    private String currency;  // currency of the pending credit purchase
    private SupportTicket supportTicket;  // PayPal payment record
    /**
     * These widgets are stored so code outside their screen can reach them; each getter returns
     * null until its setter runs.
     */
    private GridView purchasesGrid;
    private LinearLayout routesContainer;
    private RelativeLayout emptyLayout;
    private ArrayList<PurchaseHistoryEntry> purchases;  // my purchases
    /**
     * The only collection created up front, so getSales returns an empty list, not null, before
     * setSales is called; a later setSales, even with null, replaces it.
     */
    private ArrayList<SaleHistoryEntry> sales = new ArrayList<>();  // my sales
    /**
     * This field is separate from sales, so setting one does not change the other, though both
     * hold the same list if a caller passes the same list to both.
     */
    private ArrayList<SaleHistoryEntry> listedSales;  // my sales, as listed
    private ArrayList<RoutePurchase> routePurchases;  // purchases picked for the route map
    private PurchasableMap selectedMap;  // map picked in the maps grid
    private Object notifications;

    /**
     * Private so no second session can be made.
     */
    private AppState() {
    }

    /**
     * Returns the same object on each call, so values set through one reference are seen through
     * all of them.
     */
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the stored string as is; comparisons, such as against "0", are left to callers.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the same subject field as getFreeTrial; both read what setSubject stored.
     */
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

    public String getCreditBalance() {
        return creditBalance;
    }

    /**
     * Kept as the string given and not parsed, so any arithmetic on it is up to callers.
     */
    public void setCreditBalance(String creditBalance) {
        this.creditBalance = creditBalance;
    }

    public int getDrawerItemId() {
        return drawerItemId;
    }

    public void setDrawerItemId(int drawerItemId) {
        this.drawerItemId = drawerItemId;
    }

    /**
     * A count kept as a string, so callers parse it before comparing it.
     */
    public String getUnansweredQuestions() {
        return unansweredQuestions;
    }

    public void setUnansweredQuestions(String unansweredQuestions) {
        this.unansweredQuestions = unansweredQuestions;
    }

    public boolean isProductOpenedFromFavorites() {
        return productOpenedFromFavorites;
    }

    public void setProductOpenedFromFavorites(boolean productOpenedFromFavorites) {
        this.productOpenedFromFavorites = productOpenedFromFavorites;
    }

    public boolean isSellerTypeVisible() {
        return sellerTypeVisible;
    }

    public void setSellerTypeVisible(boolean sellerTypeVisible) {
        this.sellerTypeVisible = sellerTypeVisible;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getSellerId() {
        return sellerId;
    }

    /**
     * Another name for getSellerId; all three getters return sellerId, which only setSellerId
     * writes.
     */
    public String getPublicationOwnerId() {
        return sellerId;
    }

    public String getPublicationUserId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    /**
     * Example: with userId "7" and this field "15", PurchaseTask's form is
     * id_user=7&id_publicacion=15, with an oferta parameter added only when an amount was given.
     */
    public String getCurrentPublicationId() {
        return currentPublicationId;
    }

    /**
     * Must hold the publication on screen before a PurchaseTask or one of its subclasses builds
     * its form, because that form sends this id as id_publicacion.
     */
    public void setCurrentPublicationId(String currentPublicationId) {
        this.currentPublicationId = currentPublicationId;
    }

    public void setMinOfferAmount(String minOfferAmount) {
        this.minOfferAmount = minOfferAmount;
    }

    public boolean hasOffers() {
        return hasOffers;
    }

    public void setHasOffers(boolean hasOffers) {
        this.hasOffers = hasOffers;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes the session's list; the
     * same holds for each list getter here.
     */
    public ArrayList<Publication> getResidentialProducts() {
        return residentialProducts;
    }

    public void setResidentialProducts(ArrayList<Publication> residentialProducts) {
        this.residentialProducts = residentialProducts;
    }

    public ArrayList<Publication> getGridProducts() {
        return gridProducts;
    }

    public void setGridProducts(ArrayList<Publication> gridProducts) {
        this.gridProducts = gridProducts;
    }

    public ArrayList<Publication> getWishlist() {
        return wishlist;
    }

    public void setWishlist(ArrayList<Publication> wishlist) {
        this.wishlist = wishlist;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(ArrayList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    /**
     * Typed as List rather than ArrayList, unlike the other id lists, so any List implementation
     * can be stored.
     */
    public List<String> getSelectedAddonIds() {
        return selectedAddonIds;
    }

    public void setSelectedAddonIds(List<String> selectedAddonIds) {
        this.selectedAddonIds = selectedAddonIds;
    }

    public ArrayList<String> getSelectedCarrierIds() {
        return selectedCarrierIds;
    }

    public void setSelectedCarrierIds(ArrayList<String> selectedCarrierIds) {
        this.selectedCarrierIds = selectedCarrierIds;
    }

    public int getAddonsCost() {
        return addonsCost;
    }

    public void setAddonsCost(int addonsCost) {
        this.addonsCost = addonsCost;
    }

    public ArrayList<Addon> getAddons() {
        return addons;
    }

    public void setAddons(ArrayList<Addon> addons) {
        this.addons = addons;
    }

    public AdvancedSaleDraft getAdvancedSaleDraft() {
        return advancedSaleDraft;
    }

    public void setAdvancedSaleDraft(AdvancedSaleDraft advancedSaleDraft) {
        this.advancedSaleDraft = advancedSaleDraft;
    }

    /**
     * Writes the same field as setAdvancedSaleDraft, so either call replaces the draft that
     * getAdvancedSaleDraft returns.
     */
    public void setProduct(AdvancedSaleDraft product) {
        this.advancedSaleDraft = product;
    }

    public IndustrialSaleDraft getIndustrialSaleDraft() {
        return industrialSaleDraft;
    }

    public void setIndustrialSaleDraft(IndustrialSaleDraft industrialSaleDraft) {
        this.industrialSaleDraft = industrialSaleDraft;
    }

    public ResidentialSaleDraft getResidentialSaleDraft() {
        return residentialSaleDraft;
    }

    public void setResidentialSaleDraft(ResidentialSaleDraft residentialSaleDraft) {
        this.residentialSaleDraft = residentialSaleDraft;
    }

    /**
     * Returns the stored root view, or null if none was stored, which lets code outside that step
     * reach the widgets of the advanced sale's first step.
     */
    public View getMainView() {
        return mainView;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    /**
     * Example: with saleStep "2", saleTitle "Lamp" and saleType "BASICA", a TrackPublicacionesTask
     * sends etapa=2, titulo=Lamp and tipo=BASICA, and changes made after that task is constructed
     * are not in its report.
     */
    public String getSaleStep() {
        return saleStep;
    }

    public void setSaleStep(String saleStep) {
        this.saleStep = saleStep;
    }

    public String getSaleTitle() {
        return saleTitle;
    }

    public void setSaleTitle(String saleTitle) {
        this.saleTitle = saleTitle;
    }

    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * TrackCompraCreditosTask captures this value when it is constructed, so a change made after
     * that point is not in that task's report.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the record stored by setSupportTicket.
     */
    public SupportTicket getSortOrder() {
        return supportTicket;
    }

    public void setSupportTicket(SupportTicket supportTicket) {
        this.supportTicket = supportTicket;
    }

    public GridView getPurchasesGrid() {
        return purchasesGrid;
    }

    public void setPurchasesGrid(GridView purchasesGrid) {
        this.purchasesGrid = purchasesGrid;
    }

    public LinearLayout getRoutesContainer() {
        return routesContainer;
    }

    public void setRoutesContainer(LinearLayout routesContainer) {
        this.routesContainer = routesContainer;
    }

    public RelativeLayout getEmptyLayout() {
        return emptyLayout;
    }

    public void setEmptyLayout(RelativeLayout emptyLayout) {
        this.emptyLayout = emptyLayout;
    }

    public ArrayList<PurchaseHistoryEntry> getPurchases() {
        return purchases;
    }

    public void setPurchases(ArrayList<PurchaseHistoryEntry> purchases) {
        this.purchases = purchases;
    }

    public ArrayList<SaleHistoryEntry> getSales() {
        return sales;
    }

    public void setSales(ArrayList<SaleHistoryEntry> sales) {
        this.sales = sales;
    }

    public ArrayList<SaleHistoryEntry> getListedSales() {
        return listedSales;
    }

    public void setListedSales(ArrayList<SaleHistoryEntry> listedSales) {
        this.listedSales = listedSales;
    }

    public ArrayList<RoutePurchase> getRoutePurchases() {
        return routePurchases;
    }

    public void setRoutePurchases(ArrayList<RoutePurchase> routePurchases) {
        this.routePurchases = routePurchases;
    }

    public PurchasableMap getSelectedMap() {
        return selectedMap;
    }

    public void setSelectedMap(PurchasableMap selectedMap) {
        this.selectedMap = selectedMap;
    }

    public void setNotifications(Object notifications) {
        this.notifications = notifications;
    }
}
