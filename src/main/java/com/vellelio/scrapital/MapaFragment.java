/*
 * Shows a Google Map with markers for the listings of the user's maps, and lets the user switch
 * maps, search an address, mark favorites and open a listing's detail screen. Background tasks
 * (UserMapsTask, WishlistTask, PublicationsMapLoader, ActiveProductTask, FavoriteTask) get this
 * fragment as their ResultCallback, so their results land in onMapsResult, onPublicationListResult
 * and onDone. The listings field is the shared store. onPublicationListResult fills it, addMarker
 * draws each entry under a title of the form productId/type, and the info window handlers split
 * that title to find the entry again. Listing results and map readiness can arrive in either
 * order, and whichever comes second draws the markers. LocationTask registers network location
 * updates and centers the camera on the first fix only.
 */
package com.vellelio.scrapital;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.ActiveProductTask;
import com.vellelio.scrapital.servicios.FavoriteTask;
import com.vellelio.scrapital.servicios.PublicationsMapLoader;
import com.vellelio.scrapital.servicios.UserMapsTask;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own click, marker-drag, my-location-button, map-ready and task-result listener, so
 * every one of those events is handled by a method of this class.
 */
public class MapaFragment extends android.support.v4.app.Fragment implements View.OnClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, ResultCallback {

    /**
     * Stays null until onCreate(Bundle) assigns it. Every method here that uses context depends on that
     * having run first.
     */
    Context context = null;
    /**
     * Null until onMapReady stores the map it is given. The spinner, refresh and listing-result
     * paths test it before drawing.
     */
    private GoogleMap map;

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Holds the first fix from LocationTask. onPublicationListResult and refreshMarkers also reuse
     * this same object to carry each listing's coordinates into addMarker, so its values are
     * overwritten once markers are drawn.
     */
    private Location currentLocation = null;
    private EditText addressInput = null;
    private Geocoder geocoder = null;
    private SupportMapFragment mapFragment = null;

    //para cargar la lista de mapas del usuario
    UserMapsTask userMapsLoader = null;
    /**
     * Handed to UserMapsTask. The selection listener indexes userMaps by the spinner position.
     */
    Spinner mapSpinner = null;
    /**
     * Set only by onMapsResult, and only when the result list is non-empty. Until then it is null.
     */
    ArrayList<PurchasableMap> userMaps;
    /**
     * Becomes true on the first location update, so later updates change neither currentLocation
     * nor the camera.
     */
    private boolean locationFixed;
    /**
     * Always this fragment. Both onCreate and onCreateView assign it, and it is passed to each
     * task as its ResultCallback.
     */
    private ResultCallback taskCallback;
    PublicationsMapLoader listingLoader = null;

    FavoriteTask favoriteLoader = null;

    WishlistTask wishlistLoader = null;

    /**
     * The last listing list received. onMapReady, the info window adapter, the info window click
     * handler and refreshMarkers all read it, and the latter three look entries up in it by
     * product id.
     */
    ArrayList<Publication> listings = null;
    AppState session = AppState.getInstance();

    //para obtener el detalle del producto
    ActiveProductTask detailLoader = null;
    Intent listingIntent = null;
    /**
     * This field and the three below hold the listing whose info window was last tapped.
     * onInfoWindowClick fills them and onDone reads them back to build the detail Intent.
     */
    String slug = null;
    String listingType = null;
    String productId = null;
    String listingStatus = null;
    /**
     * Id of the map last chosen in the spinner. The refresh button reloads this id.
     */
    private String selectedMapId;

    //para verificar el permiso de ubicacion
    public int locationRequestCode = 8888;

    public MapaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
    }

    @Override
    public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {

    }

    //SE CREA LA VISTA DEL FRAGMENTO
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stays null if inflation throws, and the catch below then lets null be returned as the
        // view.
        View layout = null;
        try {
            // Depends on context from onCreate, which the fragment lifecycle runs before
            // onCreateView.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = layoutInflater.inflate(R.layout.content_mapa, null);

            // Looked up with the id R.id.mapa in the activity's fragment manager, not a child
            // manager. onDetach and onDestroy remove it from that same manager.
            mapFragment =
                    (SupportMapFragment) getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.mapa);
            // onMapReady is called once the map is available. Until then map is null.
            mapFragment.getMapAsync(this);


            /////////////MAP SPINNER//////////////////
            mapSpinner = (Spinner) layout.findViewById(R.id.spMapa);

            taskCallback = this;
            // The loaded map list comes back through onMapsResult, which starts loading the first
            // map's listings.
            userMapsLoader =
                    new UserMapsTask(
                            context,
                            mapSpinner,
                            taskCallback);
            userMapsLoader.execute((Void) null);

            // Started with no views and no callback. addMarker reads favorites from
            // session.getWishlist() when it picks marker colors.
            wishlistLoader = new WishlistTask(
                    context,
                    null,
                    null,
                    null
            );
            wishlistLoader.execute((Void) null);

            //////////////ADDRESS//////////////////////
            addressInput = (EditText) layout.findViewById(R.id.etDireccion);
            ImageButton searchAddressButton = (ImageButton) layout.findViewById(R.id.imgBuscar);
            searchAddressButton.setOnClickListener(this);

            //para hacer un refresh al mapa
            ImageView refreshUserMap = (ImageView) layout.findViewById(R.id.imgRefresca);
            refreshUserMap.setOnClickListener(this);

            // Uses the device locale. searchAddress is its only user.
            geocoder = new Geocoder(context, Locale.getDefault());
            addressInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode,
                                     KeyEvent event) {
                    //Si se preciona la tecla enter
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        //buscar la direccion
                        searchAddress();
                        // Returning true consumes the Enter key-down, so the EditText does not
                        // also act on it.
                        return true;
                    }
                    // Other keys, and the key-up of Enter, fall through to default handling.
                    return false;
                }

            });

           // The favorites button replaces this fragment with FavoritosFragment in R.id.frame, but
           // only while the network is available. Otherwise it shows the no-network message.
           ImageView imgFav = (ImageView) layout.findViewById(R.id.imgFavoritos);
            imgFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(context)) {

                        FavoritosFragment favoritesFragment = new FavoritosFragment();
                        android.support.v4.app.FragmentTransaction fragmentMapTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentMapTransaction.replace(R.id.frame, favoritesFragment);
                        fragmentMapTransaction.commit();

                    } else {
                        NetworkUtils.showNoNetworkMessage(context);
                    }
                }
            });

            //Seleccionar un mapa
            mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    //limpiar el mapa
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // A selection made before the map is ready is ignored entirely, so
                        // selectedMapId also stays unchanged.
                        if (map != null) {
                            // Old markers go first. onPublicationListResult clears the map again
                            // when the new listings arrive.
                            map.clear();
                            //LLAMAR A LA FUNCION QUE CARGA LOS ANUNCIOS PUBLICADOS
                            listingLoader = new PublicationsMapLoader(context, userMaps.get(position).getId(), taskCallback);
                            listingLoader.execute((Void) null);
                            selectedMapId = userMaps.get(position).getId();
                        }
                    } else {
                        NetworkUtils.showNoNetworkMessage(context);
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (Exception e) {
            // Any failure while wiring the view is only logged. Whatever was set up before it
            // stays in place.
            Log.e("MapaFragment", "onCreateView: error " + e.getMessage());
        }
        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a result for locationRequestCode (8888) carrying exactly ACCESS_FINE_LOCATION,
        // granted in grantResults and also reported as PERMISSION_GRANTED by ContextCompat.checkSelfPermission, reaches
        // map.setMyLocationEnabled(true). Any other result is ignored.
        if (requestCode == locationRequestCode
                && permissions.length == 1
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat
                .checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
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
        // The hosting activity. LocationTask casts it to Activity to post work to the UI thread.
        context = getActivity();

        //OBTENER LA UBICACION
        new MapaFragment.LocationTask(context).execute((Void) null);
        taskCallback = this;
    }

    //ON CLICK
    @Override
    public void onClick(View v) {
        try {
            // Both buttons share this handler and are told apart by view id. Any other id does
            // nothing.
            switch (v.getId()) {
                case R.id.imgRefresca:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        if (map != null) {
                            map.clear();
                            // Until a map is picked in the spinner, selectedMapId is
                            // null and the loader receives null. onMapsResult loads the first
                            // map without setting it.
                            listingLoader = new PublicationsMapLoader(context, selectedMapId, taskCallback);
                            listingLoader.execute((Void) null);
                        }
                    } else {
                        NetworkUtils.showNoNetworkMessage(context);
                    }
                    break;
                case R.id.imgBuscar:
                    // Address search is attempted only while the network is available. Otherwise
                    // the no-network message is shown.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        searchAddress();
                    } else {
                        NetworkUtils.showNoNetworkMessage(context);
                    }
                    break;
            }
        } catch (Exception e) {
            // Failures are logged and the click is dropped.
            Log.e("MapaFragment", "onClick: " + e.getMessage());
        }

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before the try, so map is set even if one of the settings below throws.
        this.map = map;
        try {
            com.google.android.gms.maps.UiSettings settings = this.map.getUiSettings();
            this.map.setOnMyLocationButtonClickListener(this);
            //Se habilitan las siguientes funciones del mapa
            settings.setZoomControlsEnabled(true);
            settings.setCompassEnabled(true);
            settings.setMyLocationButtonEnabled(true);
            // Turns on the my-location layer. Without location permission this throws
            // SecurityException, the catch logs it, and the later settings, the drag listener and
            // the drawing of pending listings are not reached.
            this.map.setMyLocationEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setZoomGesturesEnabled(true);
            settings.setTiltGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);

            //tipo de mapa normal
            this.map.setMapType(1);
            this.map.setOnMarkerDragListener(this);
            // Listings that came back before the map was ready get their markers now.
            if (listings != null) {
                onPublicationListResult(true, false, listings);
            }

        } catch (Exception e) {
            Log.e("MapaFragment", "onMapReady: " + e.getMessage());
        }

    }

    /**
     * Result callbacks this screen has no use for are left empty.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publication) {

    }

    @Override
    public void onMessageResult(boolean success, String message) {

    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> results) {
        // An empty map list hands over to MapaVentaFragment in R.id.frame and calls
        // session.setDrawerItemId with R.id.nav_compra_mapa instead of loading listings. Otherwise the
        // first map's listings are loaded, and userMaps is kept for spinner lookups.
        if (results.size() > 0) {
            this.userMaps = results;
            listingLoader =
                    new PublicationsMapLoader(context,
                            results.get(0).getId(),
                            taskCallback);
            listingLoader.execute((Void) null);

        } else {

            MapaVentaFragment saleMapFragment = new MapaVentaFragment();
            android.support.v4.app.FragmentTransaction fragmentMapTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentMapTransaction.replace(R.id.frame, saleMapFragment);
            fragmentMapTransaction.commit();

            session.setDrawerItemId(R.id.nav_compra_mapa);
        }
    }

    @Override
    public void onListResult(boolean success, ArrayList<String> items, Object object) {

    }

    //EN ESTA FUNCION SE CREAN LOS MARKERS DEL MAPA
    @Override
    public void onPublicationListResult(boolean success, boolean has_credit, ArrayList<Publication> results) {
        // Stored before the map check, so onMapReady can draw these results if they arrived first.
        listings = results;
        if (map != null){
            // Clearing first keeps markers of a previously shown map from staying on screen.
            map.clear();
        } else {
            // onMapReady draws them once the map is ready.
            return;
        }

        try {
            // With no location fix yet, a blank Location is created only to carry coordinates into
            // addMarker.
            if (currentLocation == null)
                currentLocation = new Location("");
            //CICLO PARA CREAR LOS MAKERS EN EL MAPA
            for (int i = 0; i < results.size(); i++) {

                //AGREGAR LAS COORDENADAS DE LA PUBLICACION pasandolas a Double
                currentLocation.setLatitude(Double.parseDouble(results.get(i).getLatitude()));
                // One Location object is reused for every listing. addMarker copies its values
                // into a new LatLng, so overwriting it on the next pass does not move markers
                // already placed.
                currentLocation.setLongitude(Double.parseDouble(results.get(i).getLongitude()));

                //AGREGAR EL MARKER AL MAPA
                addMarker(currentLocation, results.get(i));
            }

        } catch (NumberFormatException e) {
            // The catch sits outside the loop. A non-numeric coordinate therefore ends drawing at
            // that listing, and it and every later listing get no marker.
            Log.e("MapaFragment", "onTaskCompleted: atrape el error del mapa"+e.getMessage() );
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its default action of moving the camera to the user's
        // location.
        return false;
    }

    @Override
    public void onDone(boolean success) {
        // With slug set by a tapped info window, a successful result opens the detail screen that
        // matches listingType.
        if (success) {
            try {
                listingIntent = null;
                // slug stays null until an info window tap has matched a listing. Until then
                // nothing is opened.
                if (slug != null) {
                    // The type picks the screen. "simple" opens VistaProductoActivity, "auction"
                    // opens VistaProductoAvanzadoActivity, and both "residencial" and
                    // "residendial" open VistaProductoResidencial.
                    if (listingType.equals("simple")) {
                        listingIntent =
                                new Intent(context,
                                       VistaProductoActivity.class);
                    } else if (listingType.equals("auction")) {
                        //si se selecciono avanzado
                        listingIntent =
                                new Intent(context,
                                       VistaProductoAvanzadoActivity.class);
                    } else if (listingType.equals("residencial") || listingType.equals("residendial")) {
                        listingIntent =
                                new Intent(context,
                                        VistaProductoResidencial.class);
                    }

                    // The detail screens receive the listing through the extras SLUG, ID_PRODUCTO
                    // and STATUS.
                    listingIntent.putExtra("SLUG", slug);
                    listingIntent.putExtra("ID_PRODUCTO", productId);
                    listingIntent.putExtra("STATUS", listingStatus);

                }
                if (listingIntent != null)
                    context.startActivity(listingIntent);
            } catch (Exception e) {
                Log.e("MapaFragment", "onInfoWindowClick: " + e.getMessage());
            }
        } else {
            // A failed result only shows a toast, and no screen is opened.
            Toast.makeText(context, "no esta disponible", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The map fragment belongs to the activity's fragment manager, so detaching this fragment
        // does not take it along. It is removed here explicitly.
        android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.remove(mapFragment).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MapaFragment", "onActivityCreated: " + e.getMessage());

        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        // The map fragment is removed again on destroy, and the location listener is unregistered
        // so updates stop.
        fragmentTransaction.remove(mapFragment).commit();
        if (locationListener != null) {
            // locationListener is non-null only after LocationTask has run requestLocation, which
            // also set locationManager.
            locationManager.removeUpdates(locationListener);
        }

    }
    //// ------CREACION DE LOS MARKER--//ADICION DE LOS MARKER//LLAMANDO A addMarker
    //funcion que crea los iconos y la infoWindow en el mapa
    private void addMarker(Location current, Publication listing) {

        //esta funcion es para construir el metodo infoWindow
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Returning null lets the map use its default window frame and ask getInfoContents for
            // the body.
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {

                return null;
            }

            //metodo que construye la infoWindow
            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                // A new adapter is installed on every addMarker call, and the latest one replaces
                // the rest. Each instance reads listings when a window opens, so they all behave
                // the same.
                View v = getActivity().getLayoutInflater()
                        .inflate(R.layout.custom_marker, null);

                TextView titleView = (TextView) v.findViewById(R.id.title);
                TextView snippetView = (TextView) v.findViewById(R.id.snippet);
                snippetView.setText(marker.getSnippet());
                ImageView photoView = (ImageView) v.findViewById(R.id.imgFoto);

                String markerProductId = "";
                //obtengo el id del titulo del marker
                String title = marker.getTitle();
                // The title has the form productId/type, built below. For example, a title of
                // 42/simple gives markerProductId 42.
                int pos = title.indexOf("/");
                markerProductId = title.substring(0, pos);

                //busco que el id coincida con el id de la publicacion en la lista
                int listingPos = 0;
                // If no listing matches, listingPos stays 0 and the first listing's image is
                // shown.
                for (int i = 0; i < listings.size(); i++){
                    if (listings.get(i).getProductId().equals(markerProductId)){
                        listingPos = i;
                        break;
                    }
                }

                //SI HAY IMAGEN AGREGARLA A LA infoWindow
                try {
                    // Both a null image and the literal text "null" mean there is no image to
                    // show.
                    if (listings.get(listingPos).getImage() != null &&
                            !listings.get(listingPos).getImage().equals("null")) {
                        // The image field is appended to the base URL in
                        // R.string.URL_IMAGENES_PRODUCTOS, and Picasso loads the result into
                        // photoView.
                        String imageref =
                                context.getString(R.string.URL_IMAGENES_PRODUCTOS)
                                +
                                      listings.get(listingPos).getImage();
                        com.squareup.picasso.Picasso.with(context).
                                load(imageref).
                                into(photoView);
                    }
                }catch (Exception e){
                    Log.e("MapaFragment", "getInfoContents: exceotion"+e.getMessage() );
                }

                return v;
            }
        });

        //CREACION MAKER
        LatLng latLng = null;
        // If listing is null, the title and snippet stay empty.
        String title = "";
        String snippet = "";

        if (listing != null) {
            // The slash separates id from type. Both info window handlers split on it to find this
            // listing again in listings.
            title = listing.getProductId() + "/" + listing.getType();
            // Residential listings, spelled "residendial" here, leave out the unit. For example,
            // name Casa, currency $ and price 100 give "Casa $100", while another type with unit
            // m2 gives "Casa $100 / m2".
            if (listing.getType().equals("residendial")){
                snippet = listing.getName() + " " +
                        listing.getCurrency() + listing.getPrice();
            }else {
                snippet = listing.getName() + " " +
                        listing.getCurrency() + listing.getPrice() + " / " + listing.getUnit();
            }

        }
        //aqui se crean los iconos
        //recorro la lista de favoritos para colocar el marker azul si esta en la lista
        if (session.getWishlist() != null) {
            // With an empty favorites list no comparison runs, and only the type decides the BitmapDescriptorFactory.defaultMarker
            // value.
            if (session.getWishlist().size() > 0) {
                // Each wishlist entry is compared with this listing's product id. A match draws a
                // blue marker (hue 240) and stops. Reaching the last entry without a match draws
                // green (120) for residential or red (0) for anything else. Either way, exactly
                // one marker is drawn per listing.
                for (int i = 0; i < session.getWishlist().size(); i++) {
                    //si el id aparece en la lista
                    if (session.getWishlist().get(i).getProductId().equals(listing.getProductId())) {
                        //marker azul
                        latLng = new LatLng(current.getLatitude(), current.getLongitude());
                        map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(title)
                                .snippet(snippet)
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(240)));
                        break;
                        //si no aparece el id en la lista de favoritos
                    } else if (i == session.getWishlist().size() - 1) {
                        //si es residenciales
                        if (listing.getType().equals("residendial")) {
                            //marker verde
                            latLng = new LatLng(current.getLatitude(), current.getLongitude());
                            map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(title)
                                    .snippet(snippet)
                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120)));
                        } else {
                            //marker rojo
                            latLng = new LatLng(current.getLatitude(), current.getLongitude());
                            map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(title)
                                    .snippet(snippet)
                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0)));
                        }
                    }
                }
            } else {
                //si no hay favoritos en la lista
                //si es residenciales
                if (listing.getType().equals("residendial")) {
                    //marker verde
                    latLng = new LatLng(current.getLatitude(), current.getLongitude());
                    map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(title)
                            .snippet(snippet)
                            .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120)));
                } else {
                    latLng = new LatLng(current.getLatitude(), current.getLongitude());
                    map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(title)
                            .snippet(snippet)
                            .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0)));
                }

            }

        } else {
            // With no wishlist in the session, color depends only on type: green for residential,
            // red otherwise.
            if (listing.getType().equals("residendial")) {
                //marker verde
                latLng = new LatLng(current.getLatitude(), current.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                        .snippet(snippet)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120)));
            } else {
                //marker rojo
                latLng = new LatLng(current.getLatitude(), current.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                        .snippet(snippet)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(0)));
            }
        }


        //se llama a la funcion clic infoWindow
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                String markerProductId = "";
                String markerType = "";
                String title = marker.getTitle();
                // The title is split at the slash. For example, 42/auction gives markerProductId
                // 42 and markerType auction, and a listing must match both.
                int pos = title.indexOf("/");
                markerProductId = title.substring(0, pos);
                markerType = title.substring(pos + 1);
                // If nothing matches, slug, listingType, productId and listingStatus keep the
                // values from an earlier tap, and the task below uses those.
                for (Publication listing : listings) {
                    if (listing.getType().equals(markerType) &&
                            listing.getProductId().equals(markerProductId)) {
                        slug = listing.getSlug();
                        listingType = listing.getType();
                        productId = listing.getProductId();
                        listingStatus = listing.getStatus();
                        break;
                    }
                }

                // taskCallback is this fragment, whose onDone reads the fields set above to open
                // the matching screen.
                detailLoader =
                        new ActiveProductTask(
                                context,
                                productId,
                                listingType,
                                taskCallback
                        );
                detailLoader.execute((Void) null);

            }


        });
        // A long press on an info window sends that marker's title to refreshMarkers, but only
        // while the network is available.
        map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            @Override
            public void onInfoWindowLongClick(com.google.android.gms.maps.model.Marker marker) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    refreshMarkers(marker.getTitle());

                } else {
                    NetworkUtils.showNoNetworkMessage(context);
                }
            }
        });


    }

    //AQUI ES DONDE SE ACTUALIZAN LOS MARKERS CON LOS FAVORITOS
    private void refreshMarkers(final String markerTitle) {
        // FavoriteTask receives the full productId/type title and no callback, so this method is
        // not told when it finishes.
        favoriteLoader = new FavoriteTask(context, null, markerTitle);
        favoriteLoader.execute((Void) null);

        //en 10 segundos sera limpiado el mapa
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10000 ms (10 s) after the long press. It clears every marker and redraws
                // them all from listings, so the colors follow whatever wishlist the session holds
                // at that moment.
                Toast.makeText(context, "LIMPIANDO MAPA", Toast.LENGTH_LONG).show();
                map.clear();
                // currentLocation is reused here as a coordinate carrier, as in
                // onPublicationListResult. Because the catch is inside the loop, a bad coordinate
                // skips only that one listing.
                for (int i = 0; i < listings.size(); i++) {
                    try {
                        //creo los iconos nuevamente una vez hecho el click
                        currentLocation.setLatitude(Double.parseDouble(listings.get(i).getLatitude()));
                        currentLocation.setLongitude(Double.parseDouble(listings.get(i).getLongitude()));
                        addMarker(currentLocation, listings.get(i));
                    } catch (NumberFormatException e) {
                        Log.e("MapaFragment", "run: excepcion agregando marker"+e.getMessage());
                    }
                }
            }
        }, 10000);
    }

    /* Se busca en el servicio Geocoder a partir del texto ingresado y se obtiene la
     * dirección completa junto con una latitud y longitud
     */
    private void searchAddress() {
        try {
            List<Address> list = null;
            try {
                //buscar la direccion
                list =
                        geocoder.getFromLocationName(
                               addressInput.getText().toString(),
                                5
                        );
                // Up to 5 matches are requested, but only the first is used. An empty result
                // leaves the text and the camera unchanged.
                if (list.size() > 0) {
                    // The field is rewritten as locality, admin area, country. The locality part
                    // is dropped when it is null, so such a match shows only admin area and
                    // country.
                    String addressString =
                            ((list.get(0).getLocality() != null)?
                                    list.get(0).getLocality() + ", ":
                                    "") +
                                    list.get(0).getAdminArea() +
                                    ", " +
                                    list.get(0).getCountryName();
                    //Contruir la direccion
                    addressInput.setText(addressString);
                    //obtener la ubicacion con la ubicacion exacta
                    LatLng coordinates = new LatLng(
                            list.get(0).getLatitude(),
                            list.get(0).getLongitude()
                    );
                    //tipo de mapa normal
                    map.setMapType(1);
                    //mover a partir de la ubicacion y hacer un zoom desde el inicio
                    com.google.android.gms.maps.CameraUpdate update =
                            com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coordinates, 13);
                    // Zooms to level 13 here, compared with level 15 for the first location fix.
                    map.moveCamera(update);
                }
            } catch (IOException e) {
                // A geocoder I/O failure is printed, and the map stays where it was.
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other exception is logged under the onClick tag.
            Log.e("MapaFragment", "onClick: "+e.getMessage() );
        }

    }

    /**
     * Runs requestLocation off the UI thread. It builds the listener there and posts the actual
     * registration back to the UI thread. The returned flag decides whether showResult shows a
     * retry toast.
     */
    public class LocationTask
            extends AsyncTask<Void, Void, Boolean> {
        Context context = null;
        private LocationTask locationTask = null;
        public LocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return requestLocation(args);
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            showResult(success);
        }
        @Override
        protected void onCancelled() {
            locationTask = null;
        }
        private Boolean requestLocation(Void... args) {
            try {
                if (locationManager == null)
                    locationManager =
                            (LocationManager)
                                    this.context.getSystemService(Context.LOCATION_SERVICE);
                //OBTENER LA UBICACION
                locationManager =
                        (LocationManager)
                                this.context.getSystemService(Context.LOCATION_SERVICE);
                // The listener writes the outer fields currentLocation and locationFixed. It is
                // kept in locationListener so onDestroy can unregister it.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        try {    //LA UBICACION ES OBTENIDA SOLAMENTE UNA VEZ
                            // locationFixed is set before the map check. A first fix that arrives
                            // before onMapReady still counts, and later fixes do not move the
                            // camera.
                            if (!locationFixed) {
                                locationFixed = true;
                                //CAPTURAR LAS COORDENADAS DE LA UBICACION
                                currentLocation = location;
                                //centrar el mapa
                                com.google.android.gms.maps.CameraUpdate update =
                                        com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(location.getLatitude(),
                                                        location.getLongitude()),
                                                15
                                        );
                                if (map != null){
                                    //se ubica el mapa de acuerdo a las coordenadas
                                    map.moveCamera(update);
                                    if (currentLocation != null) {
                                    }
                                }

                            }
                        }
                        catch (Exception e) {
                            Log.e("TimerTask", "onLocationChanged:2 "+e.getMessage() );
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
                ((Activity)this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Registration runs on the UI thread so a Looper is available for
                        // callbacks. It asks the network provider for updates with a minimum
                        // interval of 100000 ms and a minimum distance of 10 m.
                        manager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                100000,
                                10,
                                locationListener);
                    }
                });
                // true means only that registration was posted. It does not wait for a fix.
                return true;
            }
            catch(Exception ex) {
                // Any failure, including a context that is not an Activity, returns false, and
                // showResult then shows the retry toast.
                return false;
            }
        }
        private void showResult(Boolean success) {
            locationTask = null;
            if (!success) {
                Toast.makeText(context, this.context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
            }

        }
    }
}
