/*
 * Builds the home screen: a row of category tiles, a grid of subcategories under the chosen
 * category, a banner slider, and sell, map and info buttons. When the local database has
 * categories, they and their subcategories are copied into the shared AppState session and drawn
 * here. Otherwise the views go to a CategoriesTask instead. A category tap refills the grid from
 * the session's subcategories, and a grid tap opens the products screen. The sell button runs a
 * UserCheckTask with this fragment as its ResultCallback, and onMessageResult then chooses between
 * the sale-type dialog and the account-update dialog.
 */
package com.vellelio.scrapital;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.vellelio.scrapital.adapters.SubcategoryAdapter;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.Subcategory;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.model.Category;
import com.vellelio.scrapital.servicios.CategoriesTask;
import com.vellelio.scrapital.servicios.UserCheckTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.ExpandableHeightGridView;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
	com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener,ResultCallback
{
	private SliderLayout slider;
	
    /**
     * Static, so every instance shares it, and it holds whichever activity onCreateView stored
     * last. Inflation, intents, dialogs and network checks in this class all go through it.
     */
    static Context context = null;
    private DatabaseHelper localDatabase;
    private ExpandableHeightGridView subcategoryGrid = null;
    /**
     * Shared singleton that carries categories, subcategories, the seller-type flag and the drawer
     * item id between screens.
     */
    AppState session = AppState.getInstance();
    /**
     * Set in onCreateView from loadCategories(), and it picks the local-database path or the
     * CategoriesTask path.
     */
    private boolean hasLocalCategories = false;
    private ArrayList<Category> categories = new ArrayList<>(); //ArrayList de categorias
    private LinearLayout categoriesLayout = null;
    /**
     * Not assigned anywhere in this class, so it stays null, and the first grid fill in
     * addCategoryViews falls back to category "1" in filterSubcategories.
     */
    private String selectedCategory = null;
    /**
     * Filled from the local database only on the local path, then handed to the session, which is
     * what filterSubcategories reads.
     */
    ArrayList<Subcategory> subcategories = null;
    UserCheckTask userCheckTask = null;
    /**
     * This fragment as callback, passed to UserCheckTask so the check's outcome comes back through
     * onMessageResult.
     */
    ResultCallback listener = this;
    /**
     * Shown on creation and in onResume, and hidden by loadSubcategories whenever the grid is
     * refilled, including the first fill.
     */
    LinearLayout sellerTypeLayout = null;
    LinearLayout progressLayout = null;
    /**
     * Sent with the location permission request in onClick and matched in
     * onRequestPermissionsResult before the map is opened.
     */
    public int locationRequestCode = 8888;
    /**
     * Disabled while a user check is running, and enabled again by onMessageResult and onResume.
     */
    LinearLayout sellButtonLayout = null;

    /**
     * Inflates one tile per category of type "INDUSTRY" into categoriesLayout, giving each its
     * name, an image chosen from its name, its id as tag and a click listener. It then fills the
     * grid once for selectedCategory. Categories of other types get no tile.
     */
    private void addCategoryViews()
    {
        for (int i = 0; i < categories.size(); i++)
        {
            // The parent is passed so the tile's layout parameters resolve against the row, but it
            // is not attached until addView, after it has been set up.
            View categoryView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_categoria, categoriesLayout, false);

            TextView categoryText = (TextView) categoryView.findViewById(R.id.txtTituloCat);
            ImageView categoryImage = (ImageView) categoryView.findViewById(R.id.imgItemBackground);

            if (categories.get(i).getType().equals("INDUSTRY"))
            {
                // A missing drawable only logs, and so does a null name, because the String
                // switch throws on null. The view then keeps the image from its layout.
                try
                {
                    String imgName = categoryImageName(categories.get(i).getName());

                    // The reference string from categoryImageName is looked up in the app's own
                    // package. getIdentifier returns 0 when nothing matches, and getDrawable then
                    // throws into the catch.
                    int identifier = getResources().getIdentifier(
                    imgName, null, context.getPackageName());

                    categoryImage.setImageDrawable(getResources().getDrawable(
                    identifier));
                } catch (Exception e)
                {
                    Log.e("ContentFragment","onPostExecute:CATCH imagen " + e.getMessage() );
                }

                categoryText.setText(categories.get(i).getName());

                // The id is the key the click handler passes to filterSubcategories, where it
                // is compared with each subcategory's categoryId.
                categoryView.setTag(categories.get(i).getId());

                categoriesLayout.addView(categoryView);

                // The listener keeps this tile and reads its tag at click time, so the tag must
                // already be set.
                categoryView.setOnClickListener(createCategoryClickListener(categoryView));
            }
        }

        // Runs after all tiles are added, so the grid starts with the subcategories of
        // selectedCategory, which here means category "1".
        loadSubcategories(selectedCategory);
    }

    private String categoryImageName (String origin)
    {
        String image = "";

        switch (origin)
        {
            case "Pl\u00e1sticos":

            case "Plastics":
                image = "@drawable/ic_categoria_plasticos";
                break;
            case "Metales":

            case "Metals":
                image = "@drawable/ic_categoria_metales";
                break;
            case "E-waste":
                image = "@drawable/ic_categoria_ewaste";
                break;
            case "Otros":

            case "Others":
                image = "@drawable/ic_categoria_otros";
                break;
            case "Metales y Piedras":

            case "Metals and Stones":
                image = "@drawable/ic_categoria_piedraspreciosas";
                break;
            case "Minerales":

            case "Minerals":
                image = "@drawable/ic_categoria_minerales";
                break;
            case "Aceites":

            case "Oils":
                image = "@drawable/ic_categoria_aceites";
                break;
            case "Textil":

            case "Textile":
                image = "@drawable/ic_categoria_textiles";
                break;
            case "Vidrio":

            case "Glass":
                image = "@drawable/ic_categoria_vidrio";
                break;
            case "Papel":

            case "Paper":
                image = "@drawable/ic_categoria_papel";
                break;
            case "Org\u00e1nico":

            case "Organic":
                image = "@drawable/ic_categoria_organicos";
                break;

            case "Construcci\u00f3n":

            case "Construction":
                image = "@drawable/ic_categoria_materialesconstruccion";
                break;

            case "Manejo Especial":

            case "Hazard":
                image = "@drawable/ic_categoria_manejoespecial";
                break;
            default:
                image = "@drawable/ic_categoria_otros";
                break;
        }

        return image;
    }

    /**
     * Replaces the grid adapter with the subcategories of parent and wires item clicks. The
     * session flag is disabled and the seller-type row hidden first, so both apply even if
     * building the adapter then fails; onResume() restores them.
     */
    private void loadSubcategories(String parent)
    {
        try
        {
            session.setSellerTypeVisible(false);
            if (sellerTypeLayout != null) sellerTypeLayout.setVisibility(LinearLayout.GONE);
            // Final so the click listener indexes the same list the adapter was built from;
            // position 2 in the grid is list.get(2).
            final ArrayList<Subcategory> list = filterSubcategories(parent);
            SubcategoryAdapter subcategoryAdapter = new SubcategoryAdapter(context, list, parent);
            subcategoryGrid.setAdapter(subcategoryAdapter);
            subcategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id)
                {
                    try
                    {
                        // Without a network, the products screen is not opened and the shared
                        // network error is shown instead.
                        if (NetworkUtils.isNetworkAvailable(context))
                        {
                            Intent intent = new Intent(context, ProductosActivity.class);

                            // The subcategory's name goes to the products screen as text under
                            // "SUBCATEGORIA".
                            intent.putExtra("SUBCATEGORIA", list.get(position).getName().toString());

                            context.startActivity(intent);
                        }
                        else
                        {
                            NetworkUtils.showNetworkError(context);
                        }


                    } catch (Exception e)
                    {
                        Log.e("ContentFragment","onItemClick: "+e.getMessage());
                    }
                }
                
            });
            
        } catch (Exception e)
        {
            Log.e("ContentFragment","poblarGrid: Exception"+e.getMessage());
        }
    }

    /**
     * Replaces the whole category list with the database contents and reports whether at least one
     * row came back.
     */
    private boolean loadCategories()
    {
        categories = localDatabase.getCategories();
        return categories.size() > 0;
    }

    /**
     * Returns the session subcategories whose categoryId equals parent, in session order. A null parent is
     * treated as "1". An empty or unmatched subcategory list gives an empty list, so the grid shows
     * nothing.
     */
    private ArrayList<Subcategory> filterSubcategories(String parent)
    {
        if (parent == null) parent = "1";

        ArrayList<Subcategory> newList = new ArrayList<>();

        // Example: session subcategories with category ids "1", "2", "1" and parent "1" give a new
        // list holding the first and third. The match is exact string equality, so "01" does not
        // match "1".
        for (int i = 0; i < session.getSubcategories().size(); i++)
        {
            if (session.getSubcategories().get(i).getCategoryId().equals(parent))
            {
                newList.add(session.getSubcategories().get(i));
            }
        }

       return newList;
    }

    /**
     * The returned listener ignores the view it is given and reads the tag of v, the category
     * tile, which is the category id set in addCategoryViews. The tag must be set before any
     * click.
     */
    View.OnClickListener createCategoryClickListener (final View v)
    {
        View.OnClickListener listen = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadSubcategories(v.getTag().toString());
            }
        };

        return listen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.content_fragment, container, false);

        // Assigned before the DatabaseHelper and every lookup below, since all of them use this
        // context.
        context = getActivity();
        localDatabase = new DatabaseHelper(context);

        try
        {
            // Set true here and read again at the end of this method, but the local path changes
            // it on the way: loadSubcategories sets it false.
            session.setSellerTypeVisible(true);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view returned at the end is this second inflation without a parent, so every
            // findViewById and listener below belongs to it.
            rootView = layoutInflater.inflate(R.layout.content_fragment, null);

            subcategoryGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.gridViewSubcategorias);
            subcategoryGrid.setExpanded(true);

            progressLayout = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);

            categoriesLayout = (LinearLayout) rootView.findViewById(R.id.lyCategorias);

            sellerTypeLayout = (LinearLayout) rootView.findViewById(R.id.lyTipoVendedor);

            hasLocalCategories = loadCategories();

            if (hasLocalCategories)
            {
                // The session must hold both lists before addCategoryViews, because
                // filterSubcategories reads subcategories from the session, not from this field.
                subcategories = localDatabase.getSubcategories();

                session.setCategories(categories);
                session.setSubcategories(subcategories);

                addCategoryViews();
            }
            else
            {
                // Without local categories, nothing is drawn here; CategoriesTask gets the grid,
                // the category row, the seller-type row and the progress row to work on.
                CategoriesTask categoriesTask = new CategoriesTask(context, subcategoryGrid, categoriesLayout, sellerTypeLayout, null, progressLayout);
                categoriesTask.execute( ((Void) null));
            }

            sellButtonLayout = (LinearLayout) rootView.findViewById(R.id.lyNavegacionVender);
            LinearLayout navigationMapButton = (LinearLayout) rootView.findViewById(R.id.lyNavegacionMapa);

            sellButtonLayout.setEnabled(true);

            sellButtonLayout.setOnClickListener(this);
            navigationMapButton.setOnClickListener(this);


            slider = (SliderLayout) rootView.findViewById(R.id.slider);

            // The three keys differ only in spaces, so all three banners stay as separate entries.
            // HashMap iteration does not follow insertion order, so the slide order is not fixed.
            HashMap<String,Integer> banners = new HashMap<String, Integer>();
            banners.put("compra, vende, recicla",R.drawable.banner_1);
            banners.put(" compra, vende, recicla ", R.drawable.banner_2);
            banners.put("compra, vende, recicla ",R.drawable.banner_3);

            for(String name : banners.keySet())
            {
                com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(context);
                textSliderView
                        .errorDisappear(true)
                        .image(banners.get(name))
                        .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                slider.addSlider(textSliderView);
            }
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
            // Sets how long each slide stays, 4000 milliseconds.
            slider.setDuration(4000);


            LinearLayout infoIndustrial = (LinearLayout) rootView.findViewById(R.id.lyInfoIndustrial);
            LinearLayout infoResidencial = (LinearLayout) rootView.findViewById(R.id.lyInfoResidencial);

            infoIndustrial.setOnClickListener(this);
            infoResidencial.setOnClickListener(this);

            // On the local path the flag is already false here, because addCategoryViews ran
            // loadSubcategories, so the row ends hidden until onResume shows it again.
            if (session.isSellerTypeVisible())
            {
                sellerTypeLayout.setVisibility(LinearLayout.VISIBLE);
            }
            else
            {
                sellerTypeLayout.setVisibility(LinearLayout.GONE);
            }


        } catch (Exception e)
        {
            Log.e("ContentFragment", "onCreateView: error "+e.getMessage());

        }

        return rootView;
    }

    /**
     * Asks which kind of sale to start. The positive button swaps VentaBasicaIndustrialFragment
     * into R.id.frame, and the negative button swaps in ResidencialSaleFragment. Called from
     * onMessageResult when the user check succeeds.
     */
    public void showIndustrialSellDialog()
    {
        new AlertDialog.Builder(context)
        .setTitle("Scrapital")
        .setMessage(getString(R.string.selecciona_tipo_venta))
        .setPositiveButton(getString(R.string.industrial), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, new VentaBasicaIndustrialFragment());
                transaction.commit();
            }
        })
        .setNegativeButton(getString(R.string.residencial), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, new ResidencialSaleFragment());
                transaction.commit();
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    /**
     * Opens the map only for this fragment's request code, and only when both location permissions
     * come back, fine first and coarse second, both granted. Any other answer, including an empty
     * result from a cancelled request, goes to the log line.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == locationRequestCode)
        {
            if (permissions.length == 2 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && permissions[1].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                // Fine location is checked again after the grant before the fragment swap.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    try
                    {
                        MapaFragment mapaFragment = new MapaFragment();
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, mapaFragment);
                        // commitAllowingStateLoss avoids the IllegalStateException that a plain
                        // commit throws when this callback arrives after the activity has saved
                        // its state.
                        transaction.commitAllowingStateLoss();
                        // Records the map entry as the session's drawer item, the same as the
                        // direct path in onClick.
                        session.setDrawerItemId(R.id.nav_mapa);
                    }
                    catch (Exception e)
                    {
                        Log.e("ContentFragment","onRequestPermissionsResult: "+e.getMessage());
                    }
                }
            }
            else
            {
                Log.e("ContentFragment","onRequestPermissionsResult: permiso denegado");
            }
        }
    }

    @Override
    public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView slider)
    {
        Log.e("ContentFragment","onSliderClick: "+slider.getDescription());
    }

    /**
     * Of the ResultCallback methods, only onMessageResult does anything here; this one and the
     * other publication, map, list and done callbacks are left empty.
     */
    @Override
    public void onPublicationResult(boolean done, Publication publication)
    {

    }

    /**
     * The fragment is the listener given to UserCheckTask. The sell button is enabled again first,
     * so either outcome leaves it tappable. done opens the sale-type dialog, and false opens the
     * dialog asking the user to complete their data.
     */
    @Override
    public void onMessageResult(boolean done, String message)
    {
        sellButtonLayout.setEnabled(true);
        if (done)
        {
            showIndustrialSellDialog();
        }
        else
        {
            showUpdateDataDialog();
        }
    }

    @Override
    public void onMapsResult(boolean done, ArrayList<PurchasableMap> locations)
    {

    }

    @Override
    public void onListResult(boolean done, ArrayList<String> list, Object user)
    {

    }

    @Override
    public void onPublicationListResult(boolean done, boolean sold, ArrayList<Publication> soldList)
    {

    }

    @Override
    public void onDone(boolean done)
    {

    }

    /**
     * Offers to update the account now or later. "Now" swaps AccountFragment into R.id.frame, and
     * "later" only closes the dialog.
     */
    public void showUpdateDataDialog()
    {
        new AlertDialog.Builder(context)
        .setTitle("Scrapital")
        .setMessage(getString(R.string.llena_datos))
        .setPositiveButton(getString(R.string.actualizar_ahora), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                AccountFragment cuentaFragment = new AccountFragment();

                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, cuentaFragment);
                transaction.commit();
            }
        })
        .setNegativeButton(getString(R.string.actualizar_despues), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    /**
     * Hides the soft keyboard using this fragment's window token. Any exception, including one
     * from super or a null getView(), is printed and not rethrown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        try
        {
            super.onActivityCreated(savedInstanceState);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends each click to its button by view id: sell, map, and the two info screens. Each case
     * catches its own errors, and the outer catch covers anything before the switch.
     */
    @Override
    public void onClick(final View v)
    {
        try
        {
            switch (v.getId())
            {
                // Disabling the button keeps repeated taps from starting more UserCheckTask runs;
                // onMessageResult enables it again once the check answers.
                case R.id.lyNavegacionVender:
                    if (NetworkUtils.isNetworkAvailable(context))
                    {
                        try
                        {
                            sellButtonLayout.setEnabled(false);
                            userCheckTask = new UserCheckTask(context, listener);
                            userCheckTask.execute((Void) null);

                        }
                        catch (Exception e)
                        {
                            Log.e("ContentFragment","onClick: "+e.getMessage());
                        }
                    }
                    else
                    {
                        NetworkUtils.showNetworkError(context);
                    }
                    break;
                case R.id.lyNavegacionMapa:
                    try
                    {
                        if (NetworkUtils.isNetworkAvailable(context))
                        {
                            // With fine location already granted, the map opens at once through a
                            // normal commit. Otherwise both location permissions are requested
                            // with locationRequestCode, and the map waits for
                            // onRequestPermissionsResult.
                            if ((android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED))
                            {
                                MapaFragment mapaFragment = new MapaFragment();
                                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

                                transaction.replace(R.id.frame, mapaFragment);
                                transaction.commit();

                                session.setDrawerItemId(R.id.nav_mapa);
                            }
                            else
                            {
                                Log.e("ContentFragment", "NO ACA: ");
                                android.support.v4.app.ActivityCompat.requestPermissions(getActivity(),
                                new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            }, locationRequestCode);
                            }
                        }
                        else
                        {
                            NetworkUtils.showNetworkError(context);
                        }
                    } catch (Exception e)
                    {
                        Log.e("ContentFragment","onClick: "+e.getMessage());
                    }
                    break;
                case R.id.lyInfoResidencial:
                    try
                    {
                        // Opens the information screen with TIPO_VENDEDOR set to "RESIDENTIAL"'s
                        // Spanish form "RESIDENCIAL". The industrial case below differs only in
                        // that value.
                        Intent intent = new Intent(context, PantallaInformacion.class);

                        intent.putExtra("TIPO_VENDEDOR", "RESIDENCIAL");

                        context.startActivity(intent);
                    } catch (Exception e)
                    {
                        Log.e("ContentFragment","onClick: "+e.getMessage());
                    }
                    break;
                case R.id.lyInfoIndustrial:
                    try
                    {
                        Intent intent = new Intent(context, PantallaInformacion.class);

                        intent.putExtra("TIPO_VENDEDOR", "INDUSTRIAL");

                        context.startActivity(intent);
                    } catch (Exception e)
                    {
                        Log.e("ContentFragment","onClick: "+e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e)
        {
            Log.e("ContentFragment","onClick: "+e.getMessage());
        }
    }

    /**
     * Undoes what loadSubcategories and a pending sell tap leave behind: the seller-type flag goes
     * back to true, its row is shown, and the sell button is enabled, each time the fragment
     * returns to the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        session.setSellerTypeVisible(true);

        sellerTypeLayout.setVisibility(LinearLayout.VISIBLE);
        sellButtonLayout.setEnabled(true);
    }

}
