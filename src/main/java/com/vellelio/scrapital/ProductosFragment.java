/*
 * Shows the products of one subcategory, named by the "SUBCATEGORIA" fragment argument.
 * ProductsBySubcategoryLoader fills the grid and the empty panel in the background. A tap opens a
 * detail fragment chosen by the product's type, using the list that AppState holds at tap time. A
 * WishlistTask runs only when the device is online.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.ProductsBySubcategoryLoader;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;

public class ProductosFragment extends Fragment {
    Context context=null;
    private ProductsBySubcategoryLoader productsTask = null;
    AppState dataManager = AppState.getInstance();
    /**
     * Starts empty and is replaced from AppState on each tap. It is never filled from the loader's
     * own result.
     */
    private ArrayList<Publication> products=new ArrayList<>();
    private WishlistTask wishlistTask= null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        View view = null;
        try{
            context=this.getActivity();
            // If the fragment was created without arguments, getArguments() is null and this
            // throws. The catch below logs it, and the method returns null because the view hasn't
            // been inflated yet.
            String subcategoria = getArguments().getString("SUBCATEGORIA");
            view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_productos, null);
            GridView gvProducts = (GridView)view.findViewById(R.id.gridProductos);
            RelativeLayout rlEmpty = (RelativeLayout)view.findViewById(R.id.rlVacio);

            // The loader receives the grid and the empty panel, so it updates both itself.
            productsTask = new ProductsBySubcategoryLoader(context, gvProducts,rlEmpty,subcategoria);
            productsTask.execute((Void) null);

            gvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                    // Position i indexes dataManager.getGridProducts() as read at tap time, so that list
                    // must match the adapter's order. Only "simple" and "auction" types navigate;
                    // others are ignored.
                    if(NetworkUtils.isOnline(context)) {
                        products = dataManager.getGridProducts();
                        // A "simple" product opens ProductViewFragment built from its id and slug.
                        // setArguments then gives that fragment a bundle that also carries STATUS.
                        if (products.get(i).getType().equals("simple")) {
                            FragmentTransaction t = getFragmentManager().beginTransaction();
                            Fragment fragmento = ProductViewFragment.newInstance(products.get(i).getId(), products.get(i).getSlug());
                            Bundle args = new Bundle();
                            args.putString("ID_PRODUCTO", products.get(i).getId());
                            args.putString("SLUG", products.get(i).getSlug());
                            args.putString("STATUS", products.get(i).getStatus());
                            fragmento.setArguments(args);
                            // Replacing R.id.frame under the tag "VISTAPRODUCTO" and adding to the
                            // back stack lets Back return to this list.
                            t.replace(R.id.frame, fragmento, "VISTAPRODUCTO").addToBackStack(null);
                            t.commit();
                            dataManager.setNotifications(null);
                        } else if (products.get(i).getType().equals("auction")) {
                            // An "auction" product opens VistaProductoAvanzadoFragment, which also
                            // receives the status through newInstance.
                            FragmentTransaction t = getFragmentManager().beginTransaction();
                            Fragment fragmento = VistaProductoAvanzadoFragment.newInstance(products.get(i).getId(), products.get(i).getSlug(), products.get(i).getStatus());
                            Bundle args = new Bundle();
                            args.putString("ID_PRODUCTO", products.get(i).getId());
                            args.putString("SLUG", products.get(i).getSlug());
                            args.putString("STATUS", products.get(i).getStatus());
                            fragmento.setArguments(args);
                            t.replace(R.id.frame, fragmento, "VISTAPRODUCTO").addToBackStack(null);
                            t.commit();
                            // Notifications in AppState are cleared only after a navigation. An
                            // offline tap leaves them unchanged.
                            dataManager.setNotifications(null);
                        }
                    }else
                        NetworkUtils.showOfflineMessage(context);
                }
            });

            // The product loader above starts regardless of connectivity. Only the wishlist task is
            // gated here, and when offline the user sees the message instead.
            if(NetworkUtils.isOnline(context)) {
                wishlistTask = new WishlistTask(context, null, rlEmpty, null);
                wishlistTask.execute((Void) null);
            }else
                NetworkUtils.showOfflineMessage(context);

        }catch(Exception e){
            // Any failure above, including missing arguments, is only logged, and the method
            // returns whatever view existed at that point.
            Log.e("ProductosFragment", "onCreateView: error " + e.getMessage());
        }
        return view;
    }


}
