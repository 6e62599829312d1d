/*
 * Shows the current user's products in two grids, one regular and one residential, both filled by
 * MyProductsTask. The task is started in onCreateView and again on every onResume. A tap on a
 * regular item opens a detail fragment in R.id.frame, chosen by the item's type. A tap on a
 * residential item starts the VistaProductoResidencial activity. Both handlers read their list
 * from AppState at tap time, and both clear AppState notifications after navigating. A
 * WishlistTask also runs with the empty-state panel.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.MyProductsTask;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.ExpandableHeightGridView;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;

public class ProductosActivosFragment extends Fragment {
    Context context=null;
    private MyProductsTask activeProductsTask = null;
    AppState dataManager = AppState.getInstance();
    /**
     * Both lists start empty and are replaced from AppState on each tap, so they hold whatever
     * AppState returned last, not what this fragment loaded.
     */
    private ArrayList<Publication> activeProducts = new ArrayList<>();
    private ArrayList<Publication> residentialProducts = new ArrayList<>();
    private WishlistTask wishlistTask= null;
    ExpandableHeightGridView ehgvProducts = null;
    ExpandableHeightGridView ehgvResidential = null;
    RelativeLayout rlEmpty = null;
    ScrollView svContent = null;
    LinearLayout llProgress = null;
    LinearLayout llProgressResidential = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        View view = null;
        try{
            context=this.getActivity();
            view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_productos_activos, null);
            rlEmpty = (RelativeLayout)view.findViewById(R.id.rlVacio);
            svContent = (ScrollView)view.findViewById(R.id.svGrids);
            llProgress = (LinearLayout)view.findViewById(R.id.linlaHeaderProgress);
            llProgressResidential = (LinearLayout)view.findViewById(R.id.linlaHeaderProgress2);
            ehgvProducts = (ExpandableHeightGridView)view.findViewById(R.id.gridProductos);
            ehgvResidential = (ExpandableHeightGridView)view.findViewById(R.id.gridProductosresidenciales);
            // The task receives both grids, the empty panel, the scroll view and both progress
            // bars, so it switches their visibility itself.
            activeProductsTask = new MyProductsTask(context, ehgvProducts,ehgvResidential, rlEmpty, svContent, llProgress,llProgressResidential);
            activeProductsTask.execute((Void) null);

            ehgvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                    // Position i indexes dataManager.getGridProducts() as read at tap time, so that list
                    // must be in the same order as the grid's adapter. A shorter list throws
                    // IndexOutOfBoundsException, which nothing here catches.
                    if (NetworkUtils.isOnline(context)) {
                        activeProducts = dataManager.getGridProducts();
                        if (activeProducts.get(i).getType().equals("simple")) {
                            // The detail fragment replaces the contents of R.id.frame under the
                            // tag "VISTAPRODUCTO" and is added to the back stack, so Back returns
                            // to this grid.
                            FragmentTransaction t = getFragmentManager().beginTransaction();
                            Fragment fragmento = ProductViewFragment.newInstance(activeProducts.get(i).getId(), activeProducts.get(i).getSlug());
                            // After newInstance, setArguments gives the fragment a bundle holding
                            // ID_PRODUCTO, SLUG and STATUS.
                            Bundle args = new Bundle();
                            args.putString("ID_PRODUCTO", activeProducts.get(i).getId());
                            args.putString("SLUG", activeProducts.get(i).getSlug());
                            args.putString("STATUS", activeProducts.get(i).getStatus());
                            fragmento.setArguments(args);
                            t.replace(R.id.frame, fragmento, "VISTAPRODUCTO").addToBackStack(null);
                            t.commit();
                            // Notifications are cleared in AppState only after a navigation.
                            // Offline taps and unhandled types leave them as they are.
                            dataManager.setNotifications(null);
                        } else if (activeProducts.get(i).getType().equals("auction")) {
                            FragmentTransaction t = getFragmentManager().beginTransaction();
                            Fragment fragmento = VistaProductoAvanzadoFragment.newInstance(activeProducts.get(i).getId(), activeProducts.get(i).getSlug(), activeProducts.get(i).getStatus());
                            Bundle args = new Bundle();
                            args.putString("ID_PRODUCTO", activeProducts.get(i).getId());
                            args.putString("SLUG", activeProducts.get(i).getSlug());
                            args.putString("STATUS", activeProducts.get(i).getStatus());
                            fragmento.setArguments(args);
                            t.replace(R.id.frame, fragmento, "VISTAPRODUCTO").addToBackStack(null);
                            t.commit();
                            dataManager.setNotifications(null);
                        }
                    } else {
                        NetworkUtils.showOfflineMessage(context);
                    }
                }
            });

            ehgvResidential.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (NetworkUtils.isOnline(context)) {
                        // Residential taps index getResidentialProducts() instead, under the same ordering
                        // rule. SOY_VENDEDOR is always true here, and the description goes through
                        // AppState.setSellerId rather than the extras.
                        residentialProducts = dataManager.getResidentialProducts();
                        Intent intent = new Intent(context, VistaProductoResidencial.class);
                        Bundle extras = new Bundle();
                        extras.putString("SLUG", residentialProducts.get(i).getSlug());
                        extras.putBoolean("SOY_VENDEDOR", true);
                        extras.putString("ID_PRODUCTO", residentialProducts.get(i).getId());
                        dataManager.setSellerId(residentialProducts.get(i).getDescription());
                        intent.putExtras(extras);
                        startActivity(intent);
                        dataManager.setNotifications(null);
                    } else {
                        NetworkUtils.showOfflineMessage(context);
                    }
                }
            });

            // The wishlist task is given only rlEmpty; its other arguments are null.
            wishlistTask = new WishlistTask(context, null, rlEmpty, null);
            wishlistTask.execute((Void) null);
        }catch(Exception e){
            // An exception in setup is only logged, and the view fields set before the failure
            // stay as they were.
            Log.e("ProductosActFragment", "onCreateView: error " + e.getMessage());
        }
        return view;
    }

    @Override
    public  void onResume(){
        super.onResume();
        // The null checks skip the reload when onCreateView failed before finding these views. On
        // first display this call runs after onCreateView, so a second load follows the first.
        if(ehgvProducts!=null && ehgvResidential!=null && rlEmpty!=null && svContent!=null){
            activeProductsTask = new MyProductsTask(context, ehgvProducts, ehgvResidential,rlEmpty, svContent, llProgress,llProgressResidential);
            activeProductsTask.execute((Void) null);
        }
    }
}
