/*
 * Loads the category and subcategory catalogue from the server on a background thread, then builds
 * one tappable view per INDUSTRY category and fills a grid with the subcategories of the chosen
 * category. requestCategories parses the response into the categories and subcategories lists and
 * publishes both to the shared AppState. onPostExecute reads those lists, shows the grid for
 * selectedCategory, and rewrites the local database tables only when the downloaded lists differ
 * from the stored ones. Tapping a category view hides the subcategory container and refills the
 * grid, and tapping a grid cell opens ProductosActivity for that subcategory. An AsyncTask runs
 * once and categories is only ever appended to, so each load needs a new instance.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelio.scrapital.ProductosActivity;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.SubcategoryAdapter;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.Subcategory;
import com.vellelio.scrapital.model.Category;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesTask  extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private CategoriesTask activeTask = null;
    /**
     * Filled by requestCategories in server order. categoriesChanged compares against the database
     * in that order, and category views are added in that order.
     */
    private ArrayList<Category> categories = new ArrayList<Category>();
                /**
                 * Set only once a 200 response reaches the subcategory parsing.
                 * subcategoriesChanged and the insert loop in onPostExecute run only after a true
                 * result, when this list has been set.
                 */
                ArrayList<Subcategory> subcategories = null;
    private AppState session = AppState.getInstance();
    private GridView gridView = null;
    /**
     * Category id whose subcategories fill the grid first; null falls back to id "1" in
     * getSubcategoriesFor.
     */
    private  String selectedCategory = null;
    private LinearLayout categoryContainer = null;
    private LinearLayout subcategoryContainer = null;

    private LinearLayout progressLayout = null;


    /**
     * Local copy of the last downloaded catalogue, used to decide whether the tables need
     * rewriting.
     */
    private DatabaseHelper database;

    public CategoriesTask(Context context, GridView gridView, LinearLayout categoryContainer, LinearLayout subcategoryContainer, String selectedCategory, LinearLayout progressLayout) {
        this.context = context;
        this.gridView = gridView;
        this.categoryContainer = categoryContainer;
        this.subcategoryContainer = subcategoryContainer;
        this.selectedCategory = selectedCategory;
        this.progressLayout = progressLayout;

        database = new DatabaseHelper(context);
    }

    /**
     * Maps the session locale to the server's language value. en_US gives "english"; es_MX and
     * every other locale give "spanish".
     */
    private String getLanguageParam() {
        String lang = "spanish";
        switch (session.getLocale()) {
            case "es_MX":
                lang = "spanish";
                break;
            case "en_US":
                lang = "english";
                break;
        }

        return lang;
    }

    /**
     * Chooses a bundled drawable by category display name and accepts both the Spanish and the
     * English name. An unknown name such as "Wood" falls to the default branch and gets the same
     * icon as Others. The result is a resource reference string that onPostExecute resolves to an
     * id.
     */
    private String getCategoryIconResource(String categoryName) {
        String imgResource;

        switch(categoryName) {
            case "Plásticos":
            case "Plastics":
                imgResource = "@drawable/ic_categoria_plasticos";
                break;
            case "Metales":
            case "Metals":
                imgResource = "@drawable/ic_categoria_metales";
                break;
            case "E-waste":
                imgResource = "@drawable/ic_categoria_ewaste";
                break;
            case "Otros":
            case "Others":
                imgResource = "@drawable/ic_categoria_otros";
                break;
            case "Metales y Piedras":
            case "Metals and Stones":
                imgResource = "@drawable/ic_categoria_piedraspreciosas";
                break;
            case "Minerales":
            case "Minerals":
                imgResource = "@drawable/ic_categoria_minerales";
                break;
            case "Aceites":
            case "Oils":
                imgResource = "@drawable/ic_categoria_aceites";
                break;
            case "Textil":
            case "Textile":
                imgResource = "@drawable/ic_categoria_textiles";
                break;
            case "Vidrio":
            case "Glass":
                imgResource = "@drawable/ic_categoria_vidrio";
                break;
            case "Papel":
            case "Paper":
                imgResource = "@drawable/ic_categoria_papel";
                break;
            case "Orgánico":
            case "Organic":
                imgResource = "@drawable/ic_categoria_organicos";
                break;
            case "Construcción":
            case "Construction":
                imgResource = "@drawable/ic_categoria_materialesconstruccion";
                break;
            case "Manejo Especial":
            case "Hazard":
                imgResource = "@drawable/ic_categoria_manejoespecial";
                break;
            default:
                imgResource = "@drawable/ic_categoria_otros";
                break;
        }

        return imgResource;
    }

    /**
     * Filters the session's subcategory list, which requestCategories stores, by exact string
     * match on category id; null selects id "1". Given subcategories with category ids 1, 2, 1 and
     * a request for "1", the first and third are returned in their original order. An id with no
     * matches gives an empty list and so an empty grid.
     */
    private  ArrayList<Subcategory> getSubcategoriesFor(String category) {

        String categoryId = "1";
        if(category != null) { categoryId = category; }

        ArrayList<Subcategory> sub = new ArrayList<>();
        //arreglo de subcategorías
        for(int i = 0; i < session.getSubcategories().size(); i++) {
            if(session.getSubcategories().get(i).getCategoryId().equals(categoryId)) {
                sub.add(session.getSubcategories().get(i));
            }
        }
        return sub;
    }

    private boolean requestCategories() throws IOException {
        URL url;
        BufferedReader rd;
        StringBuffer sb;
        String line;
        int status;
        HttpURLConnection connection;
        JSONObject jsonObject;
        try {
            // Waits up to 15 s to connect and 10 s between reads. Exceeding either throws, and
            // doInBackground turns the exception into false.
            url = new URL(context.getString(R.string.URL_CATEGORIAS));
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The language goes in a form-encoded POST body, e.g. lenguaje=english, not in the
            // URL.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("lenguaje", getLanguageParam());
            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            status = connection.getResponseCode();
            // Any status other than 200 returns false before the session is touched.
            if (status ==  HttpURLConnection.HTTP_OK) {

                rd = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                sb = new StringBuffer();
                line = "";
                // readLine drops line breaks, so a multi-line JSON body is joined into one string;
                // parsing is unaffected.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();


                jsonObject = new JSONObject(sb.toString());
                // Each category entry needs id_cat, cat, cat_img and type. A missing key throws
                // JSONException, and the whole load returns false.
                JSONArray jsonArray = jsonObject.getJSONArray("categories");

                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject object = jsonArray.getJSONObject(i);

                    Category cat = new Category();
                    cat.setId(object.getString("id_cat"));
                    cat.setName(object.getString("cat"));
                    cat.setImage(object.getString("cat_img"));
                    cat.setType(object.getString("type"));

                    categories.add(cat);
                }

                //subcategorias
                subcategories = new ArrayList<>();

                // Subcategories are linked to categories by the display name in "cat", and an
                // entry whose name matches no parsed category is dropped. With categories Plastics
                // and Metals, a subcategory with cat "Glass" is skipped, while one with cat
                // "Metals" is kept with its own id_cat.
                JSONArray subcatArray = jsonObject.getJSONArray("subcategories");

                for (int i = 0; i < subcatArray.length(); ++i)
                {
                    JSONObject object = subcatArray.getJSONObject(i);

                    for(int c = 0; c < categories.size(); c++) {
                        if( categories.get(c).getName().equals(object.getString("cat")) )
                        {
                            Subcategory sub = new Subcategory();
                            sub.setId(object.getString("id_sub"));
                            sub.setCategoryId(object.getString("id_cat"));
                            sub.setName(object.getString("sub"));
                            sub.setDescription(object.getString("sub_desc"));
                            sub.setImage(object.getString("sub_img"));

                            subcategories.add(sub);
                            // Stops at the first matching name, so a subcategory is added once
                            // even if two categories share a name.
                            break;
                        }
                    }

                }
            } else {
                System.out.println("GET request not worked");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Reached only after both arrays parsed fully, so the session then holds the fresh lists
        // that getSubcategoriesFor reads.
        session.setCategories(categories);
        session.setSubcategories(subcategories);

        return true;
    }

    /**
     * Replaces the grid's adapter and click listener with ones for the given category id. The
     * listener closes over the same list the adapter shows, so position indexes the tapped
     * subcategory.
     */
    private void showSubcategories(String catTag) {

        final ArrayList<Subcategory> list = getSubcategoriesFor(catTag);

        SubcategoryAdapter adapter = new SubcategoryAdapter(
                this.context, list, catTag
        );

        gridView.setAdapter(adapter);
        // implement setOnItemClickListener event on GridView
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try{

                    // ProductosActivity receives the subcategory's name, not its id, under the
                    // SUBCATEGORIA extra.
                    session.setSellerTypeVisible(false);

                    Intent intent = new Intent(context, ProductosActivity.class);
                    intent.putExtra("SUBCATEGORIA", list.get(position).getName().toString());
                    //Start details activity
                    context.startActivity(intent);

                }
                catch (Exception ex){
                    Log.e("CategoriasTask","onItemClick: "+ex.getMessage());
                }


            }
        });
    }

    /**
     * Compares downloaded categories with stored ones position by position on id and name; a
     * different count or any mismatch means changed. Stored [1 Plastics, 2 Metals] against
     * downloaded [2 Metals, 1 Plastics] counts as changed because order matters. Type and image
     * are not compared, so a changed image alone leaves the table as it is.
     */
    private boolean categoriesChanged() {
        ArrayList<Category> cats = new ArrayList<Category>();
        boolean result = false;

        cats = database.getCategories();

        if(cats.size() == categories.size())
        {
            //compare items
            for(int i = 0; i < cats.size(); i++) {
                if(!categories.get(i).getId().equals(cats.get(i).getId())) {
                    result = true;
                }
                if(!categories.get(i).getName().equals(cats.get(i).getName())) {
                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Same position-wise check on id and name for subcategories. Description, image and category
     * id are not compared, so a change only in those fields does not trigger a rewrite.
     */
    private boolean subcategoriesChanged() {
        ArrayList<Subcategory> subs = new ArrayList<Subcategory>();
        boolean result = false;

        subs = database.getSubcategories();
        if(subs.size() == subcategories.size())
        {
            //compare items
            for(int i = 0; i < subs.size(); i++) {
                if(!subcategories.get(i).getId().equals(subs.get(i).getId())) {
                    result = true;
                }
                if(!subcategories.get(i).getName().equals(subs.get(i).getName())) {
                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Builds the click handler for one category view. The tag read at click time is the category
     * id set in onPostExecute, which getSubcategoriesFor matches against.
     */
    View.OnClickListener createCategoryClickListener(final View view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Cerrar layout de la subcat, que no permite hacer scroll hasta arriba
                if(subcategoryContainer != null) {
                    subcategoryContainer.setVisibility(View.GONE);
                }

                showSubcategories(view.getTag().toString());
            }
        };
    }

    /**
     * Any exception, whether an IOException from the network or a runtime error during parsing,
     * becomes false, which onPostExecute shows as a retry toast.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = true;
        try {
            result = requestCategories();
            if(!result)
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before the request and hidden again near the end of
        // onPostExecute.
        progressLayout.setVisibility(View.VISIBLE);
    }

    protected void onPostExecute(Boolean result) {

        activeTask = null;

        try{
            if (result) {

                //categories
                for(int i = 0; i < categories.size(); i++){

                    // Only INDUSTRY categories get a view. Categories of other types are still
                    // stored in the session and database, and their subcategories can still be
                    // looked up.
                    if(categories.get(i).getType().equals("INDUSTRY")){

                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated with attachToRoot false so the container's layout params apply,
                        // while addView below does the attaching.
                        final View categoryView = inflater.inflate(R.layout.item_categoria, categoryContainer, false);

                        TextView txtCategoria = (TextView) categoryView.findViewById(R.id.txtTituloCat);
                        ImageView imgCat = (ImageView) categoryView.findViewById(R.id.imgItemBackground);

                        int reID;
                        String categoryImageUrl = context.getString(R.string.URL_IMAGENES);
                        categoryImageUrl = categoryImageUrl + categories.get(i).getImage();

                        try{
                            //Get the id of the category title to set the image programatically
                            String imgID = getCategoryIconResource(categories.get(i).getName());
                            // getIdentifier yields 0 when the name does not resolve, and
                            // getDrawable(0) throws. The catch logs that, and the view keeps the
                            // image from its layout.
                            reID = context.getResources().getIdentifier(imgID, null, context.getPackageName()) ;
                            imgCat.setImageDrawable( context.getResources().getDrawable(reID) );
                        }
                        catch(Exception ex){
                            Log.e("CategoriasTask","onPostExecute:imagen "+ex.getMessage());
                        }

                        txtCategoria.setText(categories.get(i).getName());

                        // To easly mapp (category -> subcategory) save cat ID
                        categoryView.setTag(categories.get(i).getId());

                        categoryContainer.addView(categoryView);

                        // The listener holds categoryView, so each view opens its own category.
                        categoryView.setOnClickListener(createCategoryClickListener(categoryView) );
                    }
                }

                // Fills the grid for the initially selected category now that the session lists
                // are fresh.
                showSubcategories(selectedCategory);

                // Rewrites a table only on change, by clearing it and reinserting every downloaded
                // row in list order.
                if(categoriesChanged()){
                    database.clearCategories();
                    for(Category c : categories ) {
                        database.insertCategory(
                                c.getId(),
                                c.getName(),
                                c.getType(),
                                c.getImage()
                        );
                    }
                }

                if(subcategoriesChanged()){
                    database.clearSubcategories();
                    for(Subcategory s : subcategories ) {
                        database.insertSubcategory(
                                s.getId(),
                                s.getName(),
                                s.getCategoryId(),
                                s.getDescription(),
                                s.getImage()
                        );
                    }
                }
            }
            else {
                // On failure no category views are added; the toast asks the user to try again.
                Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
            }

            // Inside the try, so an exception earlier in this method also skips hiding the
            // progress layout.
            progressLayout.setVisibility(View.GONE);
        }
        catch (Exception ex){
            Log.e("CategoriasTask","onPostExecute: "+ex.getMessage());
        }
    }

    @Override
    protected void onCancelled() {
        activeTask = null;
    }
}
