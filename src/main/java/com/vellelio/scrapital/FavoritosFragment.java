/*
 * Shows the user's wishlist in a grid and lets them open a product screen or, when they have maps,
 * move to the map screen. onCreateView starts a WishlistTask that fills the grid and switches
 * between the progress and empty views on its own. It also starts a UserMapsTask that reports back
 * through this fragment's ResultCallback methods. Item taps read the wishlist from the shared
 * AppState singleton rather than from the grid adapter, so the grid order and that list must
 * match. The map icon needs network and the fine location permission, and a missing permission is
 * requested with permissionRequestCode.
 */
package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.UserMapsTask;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;

public class FavoritosFragment extends Fragment implements ResultCallback{
    Context context=null;
    private WishlistTask favoritosLoader = null;
    AppState appController;

    /**
     * Replaced by appController.getWishlist() on every item tap, so the empty list set in the
     * constructor is never indexed.
     */
    private ArrayList<Publication> productos;
    UserMapsTask mapsLoader = null;
    ImageView mapaImage=null;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so setup
     * here must not depend on arguments.
     */
    public FavoritosFragment(){
        appController= AppState.getInstance();
        productos = new ArrayList<Publication>();

        mapaImage= null;
    }
    Intent intent=null;

    /**
     * Filled from the tapped wishlist entry on each click and only read inside that click handler.
     */
    String slug=null,status=null,tipo=null,idProducto=null;
    GridView gridView=null;
    RelativeLayout emptyLayout =null;
    LinearLayout progressLayout=null;
    private FragmentActivity activity;
    private ResultCallback listener;

    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    public int permissionRequestCode = 8888;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState){
        View view=null;
        try {
            context=getActivity();
            getArguments();
            // Records favourites as the highlighted drawer entry in shared state.
            appController.setDrawerItemId(R.id.nav_favoritos);
            // Inflated without a parent, so the container passed to this method is not used for
            // layout parameters.
            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_favoritos, null);
            gridView = (GridView) view.findViewById(R.id.gridFavoritos);
            emptyLayout = (RelativeLayout) view.findViewById(R.id.rlVacio);
            progressLayout = (LinearLayout) view.findViewById(R.id.linlaHeaderProgress);

            // The task receives the grid, empty and progress views and updates them itself, so
            // this fragment never holds the loaded list.
            favoritosLoader = new WishlistTask(context, gridView, emptyLayout, progressLayout);
            favoritosLoader.execute((Void) null);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        if (NetworkUtils.isNetworkAvailable(context))
                        {

                            // Re-read on each tap so that the position indexes the most recently
                            // loaded wishlist.
                            productos = appController.getWishlist();

                            tipo = productos.get(position).getType();
                            slug = productos.get(position).getSlug();
                            idProducto = productos.get(position).getId();
                            status =productos.get(position).getStatus();

                            intent=null;

                            // The screen is chosen by type: "simple" opens VistaProductoActivity,
                            // "auction" opens VistaProductoAvanzadoActivity, and "residencial" or
                            // "residendial" opens VistaProductoResidencial. For example, an
                            // "auction" entry with a slug opens the advanced screen with SLUG,
                            // ID_PRODUCTO and STATUS extras.
                            if (slug!=null)
                            {
                                if (tipo.equals("simple"))
                                {
                                    intent = new Intent(context, VistaProductoActivity.class);
                                }
                                else if (tipo.equals("auction"))
                                {
                                    intent = new Intent(context, VistaProductoAvanzadoActivity.class);
                                }
                                else if (tipo.equals("residencial") || tipo.equals("residendial"))
                                {
                                    intent = new Intent(context, VistaProductoResidencial.class);
                                }

                                intent.putExtra("SLUG",slug);
                                intent.putExtra("ID_PRODUCTO",idProducto);
                                intent.putExtra("STATUS",status);
                            }
                            context.startActivity(intent);

                            // After launching the product screen, the session records that it was opened from
                            // favourites, and stored notifications are cleared.
                            appController.setProductOpenedFromFavorites(true);


                            appController.setNotifications(null);
                        }
                        else
                        {
                            // Without network, nothing is opened and the favourites flag and
                            // notifications stay as they were.
                            NetworkUtils.showNetworkError(context);
                        }

                    }catch (Exception e){e.printStackTrace();}

                }
            });

            listener = this;
            // The fragment registers itself as callback. Of the callbacks, only onMapsResult
            // reacts, by revealing the map icon.
            mapsLoader = new UserMapsTask(context, null, listener);
            mapsLoader.execute((Void) null);

            // onMapsResult uses this field, so the icon must be looked up here before any maps
            // result is delivered.
            mapaImage = (ImageView) view.findViewById(R.id.imgMapa);
            mapaImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isNetworkAvailable(context))
                    {
                        // With the permission present, MapaFragment replaces the content of
                        // R.id.frame, and the drawer highlight moves to the map entry.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                        {
                            MapaFragment mapFragment = new MapaFragment();
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                            transaction.replace(R.id.frame,mapFragment);
                            // Plain commit is used because a click only arrives while the screen
                            // is active; the permission callback below uses
                            // commitAllowingStateLoss instead.
                            transaction.commit();
                            appController.setDrawerItemId(R.id.nav_mapa);
                        }
                        else
                        {
                            Log.e("FavoritosFragment","NO ACA: ");
                            Log.e("FavoritosFragment", "onMapReady: sin explicacion" );
                            // Permission to access the location is missing.
                            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        }

                    }
                    else
                    {
                        NetworkUtils.showNetworkError(context);
                    }
                }
            });


        }catch (Exception e){
            Log.e("FavoritosFragment","onCreateView: error "+e.getMessage());

        }

        return view;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionRequestCode) {
            return;
        }

        if (permissions.length == 2 &&
                permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                permissions[1].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Open the map if the location permission has been granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            {
                try
                {
                    MapaFragment mapFragment = new MapaFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame,mapFragment);
                    // commitAllowingStateLoss avoids an exception if this callback arrives after
                    // the activity has saved its state; in that case the transaction may be lost.
                    transaction.commitAllowingStateLoss();

                    appController.setDrawerItemId(R.id.nav_mapa);
                }
                catch (Exception e)
                {
                    Log.e("FavoritosFragment","onRequestPermissionsResult: "+e.getMessage());
                }

            }

        } else {
            Log.e("FavoritosFragment","onRequestPermissionsResult: permiso denegado");
        }
    }
    /**
     * The empty callbacks below are required by ResultCallback; this fragment takes no action on
     * those results.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publication) {

    }
    @Override
    public void onMessageResult(boolean success, String error) {

    }
    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> offers) {
        // Any non-empty list reveals the icon. The success flag is not checked, and an empty list
        // leaves the icon as the layout set it.
        if (offers.size()>0)
        {
            mapaImage.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onPublicationListResult(boolean success, boolean autobid, ArrayList<Publication> bids) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> ids, Object tag) {

    }

    @Override
    public void onDone(boolean success) {

    }

    @Override
    public void onAttach(Activity activity){
        // The cast requires the host to be a FragmentActivity; any other host throws
        // ClassCastException here.
        this.activity=(FragmentActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks skip the reload when onCreateView failed before finding the three views.
        if (gridView!=null && emptyLayout!=null && progressLayout!=null) {
            favoritosLoader = new WishlistTask(context, gridView, emptyLayout, progressLayout);
            favoritosLoader.execute((Void) null);
        }
    }
}
