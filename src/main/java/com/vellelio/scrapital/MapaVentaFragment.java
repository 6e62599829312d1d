/*
 * Lets the user pick a purchasable map from a spinner, shows that map's description as image tags,
 * previews its publication locations as clustered markers on a Google map, and starts the
 * purchase. onCreate starts a LocationTask that centers the camera on the first network fix, and
 * onCreateView finds the map fragment and starts MapsListTask. Task results come back to this same
 * object through the ResultCallback methods: onMapsResult fills the spinner, a selection starts
 * PublicationsMapLoader, and onPublicationListResult rebuilds the markers. onMapReady and
 * onMapsResult may finish in either order, so the items field carries the list from one to the
 * other. onDestroy removes the map fragment and the location listener.
 */
package com.vellelio.scrapital;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.MapMarker;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.ActiveProductTask;
import com.vellelio.scrapital.servicios.FavoriteTask;
import com.vellelio.scrapital.servicios.PublicationsMapLoader;
import com.vellelio.scrapital.servicios.MapsListTask;
import com.vellelio.scrapital.servicios.PurchaseMapTask;
import com.vellelio.scrapital.servicios.UserMapsTask;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own ResultCallback: listener and dataListener both point at this instance, so every
 * task started here reports back into the methods below.
 */
@SuppressLint("ValidFragment")
public class MapaVentaFragment extends android.support.v4.app.Fragment implements View.OnClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, ResultCallback {
    Context context;
    /**
     * Maps from MapsListTask in the order shown by the spinner, so a spinner position is also an
     * index here. It stays null until a successful, non-empty result arrives, and both
     * onItemSelected and showConfirmDialog read it.
     */
    ArrayList<PurchasableMap> items;
    private ResultCallback listener;
    private ResultCallback dataListener;
    private GoogleMap map;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Holds the first fix from the location listener; onPublicationListResult fills it with an
     * empty-provider Location when no fix has arrived.
     */
    private Location lastLocation = null;
    private EditText addressField = null;
    private Geocoder geocoder = null;
    private MapFragment mapFragment = null;
    UserMapsTask userMapsTask = null;
    Spinner spinner = null;
    PublicationsMapLoader publicationsLoader = null;
    FavoriteTask favoriteTask = null;
    WishlistTask wishlistTask = null;
    ArrayList<Publication> locations = null;

    AppState userSession = AppState.getInstance();
    ActiveProductTask activeProductTask = null;
    Intent intent = null;
    /**
     * Becomes true on the first location update and stays true, so only that first fix moves the
     * camera.
     */
    private boolean locationFixed;
    String title = null;
    String message = null;
    String buttonText = null;
    String note = null;
    /**
     * Compared with requestCode in onRequestPermissionsResult to recognize the answer to the
     * location permission request.
     */
    public int locationRequestCode = 8888;
    TextView detailText = null;
    TextView residentialDetailText = null;
    /**
     * When true, showTags doubles the bounds of every tag image.
     */
    boolean enlargeTags = false;
    boolean showDefault = true;
    LinearLayout buyButton = null;
    /**
     * Map id of the last selection that started a marker load; it is what PurchaseMapTask buys.
     */
    private String selectedId;
    PurchaseMapTask purchaseTask = null;
    /**
     * Replaced whenever the map is cleared, so items from an earlier map never reappear in a new
     * clustering pass.
     */
    private ClusterManager<MapMarker> clusterManager;
    private MapsListTask mapDataTask = null;
    CameraPosition cameraPosition = null;
    /**
     * Set by showConfirmDialog just before the dialog opens and read by its OK button.
     */
    boolean isGift = false;

    /**
     * Clustering renderer whose only change is the size rule used for grouping.
     */
    class MarkerClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

        public MarkerClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * A cluster of one item is drawn as a plain marker, and one of two or more is drawn as a
         * group.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
            // Grouping is decided per cluster by this size test; the renderer is attached only
            // after all markers of a map are added in onPublicationListResult.
            return cluster.getSize() > 1;
        }
    }

    /*
    This method is used for extracting the items from an string with HTML lists format.
     */
    private String parseListItems(String listItems) {
        // Each matching item is appended with a trailing ':'. For example
        // "<li>Parks</li>\n<li>Schools</li>" gives "Parks:Schools:", which showTags splits on ':'
        // again.
        String result = "";
        String lines[] = listItems.split("\\r\\n|\\n|\\r");
        for (String line : lines) {
            // A line matches only when the opening and closing tags sit on the same line with at
            // least one word character between them. Items that span lines, or lines with no item,
            // are dropped.
            Pattern MY_PATTERN = Pattern.compile("<li>.*(\\w+).*</li>", Pattern.MULTILINE);
            Matcher matcher = MY_PATTERN.matcher(line);
            if (matcher.find()) {
                line = line.replace("<li>", "");
                line = line.replace("</li>", "");
                // Any ':' inside an item's text is kept, so showTags would later split it into two
                // tags.
                result += line.trim() + ":";
            }
        }
        return result;
    }

    /**
     * This method uses the geocoder for getting
     * the coordinates of the place entered in
     * the address field and then moves the camera
     * to the first place found
     */
    private void searchAddress() {
        // The outer catch logs any failure other than IOException, such as a null map when a
        // search runs before onMapReady, so the key and click handlers never throw.
        try {
            try {
                String address = addressField.getText().toString();

                // Up to five candidates are asked for, but only the first is used. An empty list
                // leaves both the field and the camera unchanged.
                List<Address> addressList = geocoder.getFromLocationName(address, 5);
                if (addressList.size() > 0) {

                    // The field is rewritten as "locality, admin area, country", with the locality
                    // and its comma left out when the locality is null. For example, with no
                    // locality the result is just "Region, Country".
                    String selectedLocationText
                            = ((addressList.get(0).getLocality() != null ? addressList.get(0).getLocality() + ", " : ""))
                            + addressList.get(0).getAdminArea() + ", " + addressList.get(0).getCountryName();
                    addressField.setText(selectedLocationText);

                    double latitude
                            = addressList.get(0).getLatitude();

                    double longitude
                            = addressList.get(0).getLongitude();

                    LatLng latLng = new LatLng(latitude, longitude);
                    // 1 is the normal map type
                    map.setMapType(1);
                    // Zoom 13 is above the cap of 10 that the camera listener from
                    // onPublicationListResult enforces. Once publications have loaded, this search
                    // therefore springs back to zoom 10 and shows the purchase toast.
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLngZoom(latLng, 13.0f);
                    map.moveCamera(center);
                }
            } catch (IOException e) {

                e.printStackTrace();

            }


        } catch (Exception e) {
            Log.e("MapaVentaFragmentNew", "onClick: " + e.getMessage());
        }
    }

    /**
     * Its background step only builds the listener. The registration itself is posted to the UI
     * thread, because requestLocationUpdates without a Looper argument delivers on the calling
     * thread's Looper, and an AsyncTask worker thread has none.
     */
    public class LocationTask extends AsyncTask<Void, Void, Boolean> {
        Context context = null;
        private LocationTask runningTask = null;

        /**
         * The context must be an Activity, because requestLocation casts it to Activity to reach
         * runOnUiThread.
         */
        public LocationTask(Context context) {
            this.context = context;
        }

        /**
         * Returns true once the listener exists and its registration is queued, before that
         * registration actually runs. It returns false only when setup throws, such as on the
         * Activity cast. A SecurityException from a missing permission is caught inside the
         * Runnable, so it does not make the result false.
         */
        protected Boolean requestLocation(Void... param) {
            try {
                if (null == locationManager) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // The listener writes the fragment's fields and moves the camera. It runs on the
                // UI thread because it was registered there.
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        try {
                            // Only the first fix moves the camera
                            if (!locationFixed) {
                                locationFixed = true;
                                lastLocation = location;
                                // locationFixed is set before the null check on map, so a fix that
                                // arrives before the map is ready is used up without moving the
                                // camera.
                                CameraUpdate center =
                                        CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                                location.getLongitude()), 15.0f);
                                if (map != null) {
                                    map.moveCamera(center);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("TimerTask", "onLocationChanged:2 " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                final LocationManager manager = locationManager;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Uses only the network provider. The time of 100000 ms and the
                            // distance of 10 m are the minTime and minDistance hints between
                            // updates.
                            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000, 10, locationListener);
                        } catch (SecurityException se) {
                            se.printStackTrace();
                        }
                    }
                });

                return true;
            } catch (Exception e) {

            }
            return false;
        }


        /**
         * Shows the retry toast only for a false result. A true result says nothing about whether
         * a fix will ever arrive.
         */
        protected void showFailureToast(Boolean result) {
            runningTask = null;
            if (!result) {
                Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return requestLocation(params);
        }

        @Override
        protected void onCancelled() {
            runningTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showFailureToast(result);
        }
    }

    /*
    Handles the result of the location permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == locationRequestCode &&
                permissions.length == 1 &&
                Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // Runs only when the code matches locationRequestCode, exactly fine location was asked
            // for, and both the grant result and a fresh check agree. It enables the my-location
            // layer that onMapReady could not turn on without the permission.
            map.setMyLocationEnabled(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting Activity, captured here, is used by every task, inflater and dialog below,
        // so all of them depend on onCreate having run.
        context = getActivity();
        // Location is requested as soon as the fragment is created, before the view or the map
        // exist; onLocationChanged copes with a null map.
        LocationTask locationTask = new LocationTask(context);
        locationTask.execute((Void) null);
        listener = this;

    }

    @Override
    public View onCreateView(LayoutInflater
                          inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            // Inflates with the Activity's inflater and no parent, instead of the supplied
            // inflater and container; the fragment manager then attaches the returned view.
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.content_venta_mapa_new, null);
            // The map is a framework MapFragment looked up in the Activity's framework fragment
            // manager, not a child of this support fragment, which is why onDetach and onDestroy
            // remove it by hand. If the lookup fails, the catch below logs the error and the rest
            // of the view stays unwired.
            mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapa);
            mapFragment.getMapAsync(this);
            spinner = (Spinner)
                    rootView.findViewById(R.id.spNombreMapa);
            listener = this;
            dataListener = this;

            detailText = (TextView) rootView.findViewById(R.id.tvDetalleMapa);
            residentialDetailText = (TextView) rootView.findViewById(R.id.tvDetalleMapaResidencial);
            // Runs in parallel with getMapAsync. Its result reaches onMapsResult, which must cope
            // with the map not being ready yet.
            mapDataTask = new MapsListTask(context, null, dataListener);
            mapDataTask.execute((Void) null);
            addressField = (EditText) rootView.findViewById(R.id.etDireccion);
            // The device locale decides the language of the place names written back into the
            // address field.
            geocoder = new Geocoder(context, Locale.getDefault());
            addressField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Pressing Enter searches without the connectivity check that the search
                        // button does first.
                        searchAddress();
                        return true;
                    }
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    // getCreditBalance() must hold at least two ':'-separated fields. The first is ignored,
                    // the second fills detailText and an optional third fills
                    // residentialDetailText. Those fields cannot contain ':' themselves. Position
                    // pos indexes items because the adapter was built from items in the same
                    // order.
                    String fields[] = items.get(pos).getDescription().split(":");
                    String detailTags = parseListItems(fields[1]);
                    showTags(detailTags, true);
                    if (fields.length > 2) {
                        showTags(parseListItems(fields[2]), false);
                    }
                    // The tags are rendered even when offline; only loading markers needs the
                    // network. The map is cleared and a new cluster manager made before the load
                    // starts, so the previous map's markers disappear at once.
                    if (NetworkUtils.isConnected(context)) {
                        map.clear();
                        clusterManager = new ClusterManager<MapMarker>(context, map);
                        // The loader reports to onPublicationListResult through listener.
                        publicationsLoader = new PublicationsMapLoader(context, items.get(pos).getMapId(), listener);
                        publicationsLoader.execute((Void) null);
                        selectedId = items.get(pos).getMapId();
                    } else {
                        NetworkUtils.showNoConnection(context);
                    }

                }

                public void onNothingSelected(AdapterView<?> parent) {
                }


            });

            // Clicks land in onClick under the btnComprarMapa case.
            buyButton = (LinearLayout) rootView.findViewById(R.id.btnComprarMapa);
            buyButton.setOnClickListener(this);
            buyButton.setEnabled(true);
            // A device id of "0" switches the label to the gift text, and showConfirmDialog
            // applies the same test to choose the gift path.
            if (userSession.getDeviceId().equals("0")) {
                TextView btnText = (TextView) rootView.findViewById(R.id.tvBotonCompraMapa);
                btnText.setText(getString(R.string.txt_regalo_mapa));
            }

        } catch (Exception e) {
            Log.e("MapaVentaFragmentNew", "onCreateView: error " + e.getMessage());
        }

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap gmap) {
        // The map is stored before the settings are applied, so the null checks elsewhere see it
        // even if a setting below throws.
        map = gmap;
        try {
            UiSettings mapSettings = map.getUiSettings();
            map.setOnMyLocationButtonClickListener(this);
            mapSettings.setZoomControlsEnabled(true);
            mapSettings.setCompassEnabled(true);
            mapSettings.setMyLocationButtonEnabled(true);
            try {
                // Throws SecurityException while location permission is not granted;
                // onRequestPermissionsResult turns the layer on after a later grant.
                map.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            mapSettings.setScrollGesturesEnabled(true);
            // Pinch zoom is off, but the zoom controls enabled above still change the zoom.
            mapSettings.setZoomGesturesEnabled(false);
            mapSettings.setTiltGesturesEnabled(true);
            mapSettings.setRotateGesturesEnabled(true);
            // 1 is the normal map type
            map.setMapType(1);
            map.setOnMarkerDragListener(this);
            // Replays a maps list that arrived before the map was ready, so the spinner still gets
            // filled.
            if (items != null) {
                onMapsResult(true, items);
            }

        } catch (Exception e) {
            Log.e("MapaVentaFragmentNew", "onMapReady: " + e.getMessage());
        }
    }

    /**
     * For example, a change to zoom 16 is moved to 14, and one to 8 is moved to 10.
     */
    @Override
    public void onCameraChange(CameraPosition cPos) {
        // Keep the zoom between 10 and 14
        if (cPos.zoom > 14.0f) {
            map.moveCamera(CameraUpdateFactory.zoomTo(14.0f));
        } else {
            if (cPos.zoom < 10.0f) {
                map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
            }
        }

    }

    @Override
    public void onPublicationResult(boolean result, Publication publication) {

    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMessageResult(boolean result, String message) {

    }

    @Override
    public void onMapsResult(boolean result, ArrayList<PurchasableMap> publications) {
        if (map == null) {
            // Maps that came back before the map was ready are shown by onMapReady.
            if (result && publications.size() > 0) {
                items = publications;
            }
            return;
        }
        // The map is cleared even when the result is empty, while the spinner keeps its previous
        // adapter in that case.
        map.clear();
        clusterManager = new ClusterManager<MapMarker>(context, map);
        if (result && publications.size() > 0) {
            items = publications;
            ArrayList<String> maps = new ArrayList<String>();
            for (PurchasableMap l : items) {
                // The spinner shows each entry's translated name. onItemSelected relies on adapter
                // positions matching indexes in items.
                maps.add(l.getTranslatedName());
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(context, R.layout.spinner_item_mapa, maps);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_mapa);

            // Setting the adapter makes the spinner select its first entry, which runs
            // onItemSelected and loads that map's tags and markers.
            spinner.setAdapter(adapter);
        }

    }

    @Override
    public void onDone(boolean result) {

    }

    @Override
    public void onListResult(boolean result, ArrayList<String> items, Object extraData) {

    }

    @Override
    public void onPublicationListResult(boolean result, boolean isCustomer, ArrayList<Publication> publications) {
        // Clears the map again and replaces the cluster manager made in onItemSelected, so only
        // this list is shown.
        locations = publications;
        map.clear();
        clusterManager = new ClusterManager<MapMarker>(context, map);
        // The listener reads the clusterManager field on each change, so it always forwards to the
        // current manager, which regroups the markers at each new zoom.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Zooming in past 10 is only allowed after buying the map
                if (position.zoom > 10.0f) {
                    map.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
                    Toast.makeText(context, R.string.txt_compra_mapa_detalle, Toast.LENGTH_SHORT).show();
                }
                clusterManager.onCameraChange(position);

            }
        });
        // Marker taps are handed to the cluster manager.
        map.setOnMarkerClickListener(clusterManager);
        try {
            if (lastLocation == null) {
                // A placeholder with an empty provider, so lastLocation is non-null from here on.
                lastLocation = new Location("");
            }

            // Coordinates are parsed from strings. The first one that fails to parse jumps to the
            // catch, which keeps the markers added so far but skips attaching the custom renderer.
            for (int i = 0; i < publications.size(); i++) {
                MapMarker marker = new MapMarker(Double.parseDouble(publications.get(i).getLatitude()),
                        Double.parseDouble(publications.get(i).getLongitude()));
                clusterManager.addItem(marker);

            }
            // The renderer is attached only after every item has been added.
            clusterManager.setRenderer(new MarkerClusterRenderer<MapMarker>(getActivity(), map, clusterManager));

        } catch (NumberFormatException ne) {
            Log.e("MapaVentaFragmentNew", "onTaskCompleted: atrape el error del mapa" + ne.getMessage());
        }


    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    public void showTags(String tag, Boolean detail) {

        // The input has the form "a:b:". Replacing each ':' with a space keeps the length, so each
        // tag keeps its character range. For example, "Parks:Schools:" gives the text "Parks
        // Schools " with spans at 0–5 and 6–13. Java's split drops the trailing empty piece.
        String[] listTags = tag.split(":");
        tag = tag.replace(":", " ");
        SpannableStringBuilder taggedText = new SpannableStringBuilder(tag);
        int spanStart = 0;
        // Each tag is rendered into a bitmap and shown as an image span
        for (String t : listTags) {
            TextView tv = (TextView) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tag_edittext, null);
            tv.setText(t);


            // An UNSPECIFIED measure lets the TextView take its natural size, and layout then
            // gives it the width and height needed for drawing.
            int spec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            tv.measure(spec, spec);
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-tv.getScrollX(), -tv.getScrollY());
            tv.draw(canvas);
            // The image placed in the span is a mutable copy of the drawing cache, taken before
            // destroyDrawingCache frees the cache.
            tv.setDrawingCacheEnabled(true);
            Bitmap cacheBmp = tv.getDrawingCache();
            Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
            tv.destroyDrawingCache();


            BitmapDrawable bmpDrawable = new BitmapDrawable(viewBmp);
            int drawableWidth = bmpDrawable.getIntrinsicWidth();
            int drawableHeight = bmpDrawable.getIntrinsicHeight();
            // For example, a 80×30 tag becomes 160×30 wide by 60 high, so 160×60.
            if (enlargeTags) {
                drawableWidth = drawableWidth * 2;
                drawableHeight = drawableHeight * 2;
            }
            bmpDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
            taggedText.setSpan(new ImageSpan(bmpDrawable), spanStart, spanStart + t.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The extra 1 skips the space that replaced each ':'.
            spanStart = spanStart + t.length() + 1;
        }
        showDefault = false;
        // A true detail flag fills the first text view, and a false one fills the residential one.
        if (detail) {
            detailText.setText(taggedText);
        } else {
            residentialDetailText.setText(taggedText);
        }

    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {

                // The search button checks connectivity first and shows the no-connection notice
                // otherwise.
                case R.id.imgBuscar:
                    if (NetworkUtils.isConnected(context)) {
                        searchAddress();
                    } else {
                        NetworkUtils.showNoConnection(context);
                    }
                    break;
                case R.id.btnComprarMapa:
                    showConfirmDialog();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("MapaVentaFragmentNew", "onClick: " + e.getMessage());
        }

    }

    /**
     * This method show the confirmation dialog for when
     * the user wants to purchase
     * the selected map
     *
     */
    public void showConfirmDialog() {
        String message;
        if (userSession.getDeviceId().equals("0")) {
            message = getString(R.string.txt_regalo_mapa);
            isGift = true;
        } else {
            isGift = false;
            // The price comes from the spinner's current entry, while the purchase uses
            // selectedId, which onItemSelected updates only when it was online.
            message = getString(R.string.confirmacion_compra_mapa_1) + " " + items.get(spinner.getSelectedItemPosition()).getPrice()
                    + " " + getString(R.string.confirmacion_compra_mapa_2);
        }
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.confirmacion_compra_mapa_titulo))
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The task gets the map id and the gift flag but no listener, so this
                        // fragment is not told the outcome.
                        purchaseTask = new PurchaseMapTask(context, selectedId, isGift);
                        purchaseTask.execute((Void) null);
                    }
                }).setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the framework MapFragment from the Activity so it does not outlive this
        // fragment; onDestroy repeats the removal.
        android.app.FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(mapFragment).commit();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        try {
            // Exceptions from the superclass are logged here and not passed on.
            super.onActivityCreated(state);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MapaVentaFragmentNew", "onActivityCreated: " + e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.app.FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(mapFragment).commit();
        // The listener exists only if LocationTask built it, and locationManager is set in the
        // same step, so the removal stops the network updates.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
