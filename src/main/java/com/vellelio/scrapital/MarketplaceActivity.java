/*
 * Loads and shows a grid of marketplace articles for one listing type, taken from the
 * "MARKETPLACE_TIPO" intent extra. onCreate chooses which floating menu is visible, maps the type
 * to a category id through categoryFor, and starts an ArticulosTask. That inner AsyncTask POSTs
 * the language and category to a URL held in resources and parses the JSON reply into ItemDetail
 * objects in allArticulos off the main thread. Back on the UI thread it draws them with
 * populateGrid. The menu buttons then redraw the grid from a category-filtered subset of
 * allArticulos. Tapping a tile passes the article at the tile's tag index in the list last drawn
 * to a detail or donation screen.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.vellelio.scrapital.model.ItemDetail;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketplaceActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Listing type from the intent extra, compared against "PRODUCTOS", "SERVICIOS" and
     * "FUNDACIONES". Besides onCreate, the task's onPostExecute and every tile's click listener
     * read it.
     */
    private String tipo = null;
    Context context = null;
    MarketplaceActivity.ArticulosTask loadTask = null;
    public int screenHeight;
    public int screenWidth;
    public FloatingActionMenu productMenu;
    public FloatingActionMenu serviceMenu;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * may touch the menus.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace);
        context = this;
        tipo = getIntent().getStringExtra("MARKETPLACE_TIPO");
        LinearLayout lyLista = (LinearLayout) findViewById(R.id.lyContenido);
        productMenu = (FloatingActionMenu) findViewById(R.id.menu_down);
        // Both menus are hidden at once without animation, so the delayed showMenuButton(true)
        // calls below can animate them in.
        productMenu.hideMenuButton(false);
        serviceMenu = (FloatingActionMenu) findViewById(R.id.menu_downServicios);
        serviceMenu.hideMenuButton(false);
        // Posted on the main-thread Handler, so it runs on the UI thread 400 ms after onCreate,
        // after both menus have already received hideMenuButton(false).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                productMenu.showMenuButton(true);
                serviceMenu.showMenuButton(true);
            }
        }, 400);

        // Each menu is visible only for its own type. For "FUNDACIONES" or any other value, both
        // menus are GONE and the grid cannot be filtered.
        if (tipo.equals("PRODUCTOS")){
            productMenu.setVisibility(View.VISIBLE);
        }else{
            productMenu.setVisibility(View.GONE);
        }
        if (tipo.equals("SERVICIOS")){
            serviceMenu.setVisibility(View.VISIBLE);
        }else{
            serviceMenu.setVisibility(View.GONE);
        }

        // The category id sent to the server comes from categoryFor. For example, "SERVICIOS"
        // becomes "4".
        loadTask = new ArticulosTask(context, lyLista, this.categoryFor(tipo));
        // execute returns at once. The grid is filled later in onPostExecute, after onCreate has
        // finished, so the screen starts empty.
        loadTask.execute((Void) null);

        ImageView imgFlecha = (ImageView) findViewById(R.id.imgFlechaBack);
        imgFlecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The screen size is read in pixels and stored in the public fields.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        TextView tvTituloMarket = (TextView) findViewById(R.id.tvTituloMarket);
        tvTituloMarket.setText(getString(R.string.txt_titulo_market) + " " + tipo);

    }

    /**
     * Only these three types have their own id. Any other value falls back to "0", the same id as
     * "PRODUCTOS". The id is only sent in the request; the menu filters compare different ids
     * against each article's own category.
     */
    private String categoryFor(String tipo) {
        switch (tipo) {
            case "PRODUCTOS": return "0";
            case "SERVICIOS": return "4";
            case "FUNDACIONES": return "6";
            default: return "0";
        }
    }

    /**
     * Holds the full fetched list in allArticulos and the list currently drawn in articulos.
     * allArticulos is written by fetchArticulos on the background thread and read on the UI thread
     * only after onPostExecute starts.
     */
    class ArticulosTask extends AsyncTask<Void, Void, Boolean> {

        Context context = null;
        private LinearLayout container = null;
        private String categoryId = null;
        /**
         * Either allArticulos itself or a filtered copy, as set by the latest populateGrid call.
         * Tile tags index into it, so openDetail and openDonation rely on it not changing between
         * drawing and a tap.
         */
        ArrayList<ItemDetail> articulos;
        /**
         * Only fetchArticulos appends to this list, and it never clears it. Every filter builds a
         * new list from it rather than changing it.
         */
        private ArrayList<ItemDetail> allArticulos = new ArrayList<ItemDetail>();
        AppState session = AppState.getInstance();

        public ArticulosTask(Context context, LinearLayout lyLista, String categoria) {
            this.context = context;
            this.container = lyLista;
            this.categoryId = categoria;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                if (!fetchArticulos())
                    return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                // On false, nothing is drawn, no filter listeners are attached, and the user sees
                // no message.
                if (success) {
                    // null tells populateGrid to draw the whole of allArticulos.
                    populateGrid(null);
                    // The filter buttons are wired only here, after a successful load, so each
                    // filter always reads a filled allArticulos.
                    if (tipo.equals("PRODUCTOS")){
                        FloatingActionButton btnCupones = (FloatingActionButton) findViewById(R.id.menuCupones);
                        FloatingActionButton btnHogar = (FloatingActionButton) findViewById(R.id.menuHogar);
                        FloatingActionButton btnEntret = (FloatingActionButton) findViewById(R.id.menuEntret);
                        btnCupones.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Builds a new list of the articles whose category id is "3". The
                                // other five listeners follow the same pattern, each with its own
                                // id.
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("3")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                // When no article matches, the current grid is left as it is and
                                // only a toast is shown.
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });
                        btnHogar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("2")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });
                        btnEntret.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("1")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });
                    }else if (tipo.equals("SERVICIOS")){
                        // The services menu filters on category ids "5", "7" and "4" in the same
                        // way as the product filters.
                        FloatingActionButton btnMant = (FloatingActionButton) findViewById(R.id.menuMantenimiento);
                        FloatingActionButton btnJard = (FloatingActionButton) findViewById(R.id.menuJardineria);
                        FloatingActionButton btnRecibos = (FloatingActionButton) findViewById(R.id.menuRecibos);

                        btnMant.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("5")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });
                        btnJard.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("7")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });
                        btnRecibos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<ItemDetail> filteredArticulos = new ArrayList<>();
                                for (ItemDetail item : allArticulos) {
                                    if (item.getCategoryId().equals("4")) {
                                        filteredArticulos.add(item);
                                    }
                                }
                                if (filteredArticulos.size() >= 1)
                                    populateGrid(filteredArticulos);
                                else
                                    Toast.makeText(context, context.getString(R.string.txt_no_articulos_market), Toast
                                            .LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            } catch (Resources.NotFoundException e) {
                // Only a missing resource is caught here; populateGrid catches its own exceptions.
                Log.e("articulosMarket", "onPostExecute: " + e.getMessage());
            }
        }

        /**
         * Draws a single article as one wide tile. Otherwise it repeats a pattern of a row of two
         * small tiles followed by one wide tile. With 5 articles: indexes 0 and 1 go into a row, 2
         * is wide, and 3 and 4 go into a second row. With 4 articles: the row of 0 and 1, then 2
         * wide, and 3 is left alone in a last row.
         */
        private void populateGrid(ArrayList<ItemDetail> filteredArticulos) {

            try {
                View view = null;

                LinearLayout llRow = null;
                int numViews = 0;

                // Old tiles are removed so that a filter replaces the grid instead of adding to
                // it.
                if (container.getChildCount() != 0) {
                    container.removeAllViews();
                }

                // When no filter is given, articulos points at allArticulos itself, so the shuffle
                // below reorders the master list.
                if (filteredArticulos != null)
                    articulos = filteredArticulos;
                else
                    articulos = allArticulos;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.setLayoutParams(layoutParams);
                Random rnd = new Random();
                // The order changes on every call, including every filter tap. The tags set below
                // use this shuffled order.
                Collections.shuffle(articulos, rnd);

                // With exactly one article, the wide layout is used instead of a half-empty row.
                if (articulos.size() == 1) {
                    view = getLayoutInflater().inflate(R.layout.item_articulo_grande_market, null);
                    ImageView imgArticulo = (ImageView) view.findViewById(R.id.ImgArticulo);
                    TextView tvNombreArticulo = (TextView) view.findViewById(R.id.txtArticuloNombre);
                    TextView tvValorCreditos = (TextView) view.findViewById(R.id.txtValorCreditos);
                    LinearLayout lyTitle = (LinearLayout) view.findViewById(R.id.lyTitulo);
                    String IMAGEN_URL = this.context.getString(R.string.URL_IMAGENES_MARKETPLACE) + this
                            .articulos.get(0).getImage();
                    Picasso.with(this.context).load(IMAGEN_URL).centerInside().fit().into(imgArticulo);
                    tvNombreArticulo.setText(this.articulos.get(0).getName());
                    tvValorCreditos.setText(this.articulos.get(0).getCost());
                    // The tag is the article's index in articulos, which openDetail and
                    // openDonation cast back to Integer.
                    view.setTag(0);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Foundations open the donation screen; every other type opens the
                            // product detail screen.
                            if (!tipo.equals("FUNDACIONES"))
                                openDetail(view.getTag());
                            else
                                openDonation(view.getTag());
                        }
                    });
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                            .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                    // Foundation tiles hide the title block that holds the name and credit cost.
                    if (tipo.equals("FUNDACIONES"))
                        lyTitle.setVisibility(View.GONE);
                    container.addView(view);
                } else {
                    for (int x = 0; x < articulos.size(); x++) {

                        // numViews counts the small tiles in the current row. At 0 or 1 another
                        // small tile fits. At 2 the row is full, so this item becomes a wide tile.
                        if (numViews < 2) {
                            //layout para 2 columnass
                            view = getLayoutInflater().inflate(R.layout.item_articulo_market, null);
                            ImageView imgArticulo = (ImageView) view.findViewById(R.id.ImgArticulo);
                            TextView tvNombreArticulo = (TextView) view.findViewById(R.id.txtArticuloNombre);
                            TextView tvValorCreditos = (TextView) view.findViewById(R.id.txtValorCreditos);
                            LinearLayout lyTitle = (LinearLayout) view.findViewById(R.id.lyTitulo);
                            String IMAGEN_URL = this.context.getString(R.string.URL_IMAGENES_MARKETPLACE) + this
                                    .articulos.get(x).getImage();
                            Picasso.with(this.context).load(IMAGEN_URL).centerInside().fit().into(imgArticulo);
                            tvNombreArticulo.setText(this.articulos.get(x).getName());
                            tvValorCreditos.setText(this.articulos.get(x).getCost());
                            view.setTag(x);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!tipo.equals("FUNDACIONES"))
                                        openDetail(view.getTag());
                                    else
                                        openDonation(view.getTag());
                                }
                            });
                            if (tipo.equals("FUNDACIONES"))
                                lyTitle.setVisibility(View.GONE);

                            numViews = numViews + 1;

                            // The first tile of a row creates a new horizontal row. The second
                            // tile is added to the same row.
                            if (numViews == 1) {
                                // create a linear layout to hold this row of images and set it to horizontal alignment
                                llRow = new LinearLayout(context);
                                llRow.setOrientation(LinearLayout.HORIZONTAL);
                            }

                            // add the layout
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                    .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                            // Both small tiles have weight 1, so they share the row width equally.
                            // The margins are in pixels.
                            layoutParams2.setMargins(10, 10, 10, 10);
                            view.setLayoutParams(layoutParams2);
                            llRow.addView(view);

                            // a full row is followed by one wide item
                            if (numViews == 2) {
                                // view now points at the finished row, so the shared addView below
                                // adds the whole row rather than the second tile alone.
                                view = llRow;
                            }
                        } else {
                            //anchor en abajo
                            view = getLayoutInflater().inflate(R.layout.item_articulo_grande_market, null);
                            ImageView imgArticulo = (ImageView) view.findViewById(R.id.ImgArticulo);
                            TextView tvNombreArticulo = (TextView) view.findViewById(R.id.txtArticuloNombre);
                            TextView tvValorCreditos = (TextView) view.findViewById(R.id.txtValorCreditos);
                            LinearLayout lyTitle = (LinearLayout) view.findViewById(R.id.lyTitulo);
                            String IMAGEN_URL = this.context.getString(R.string.URL_IMAGENES_MARKETPLACE) + this
                                    .articulos.get(x).getImage();
                            Picasso.with(this.context).load(IMAGEN_URL).centerInside().fit().into(imgArticulo);
                            tvNombreArticulo.setText(this.articulos.get(x).getName());
                            tvValorCreditos.setText(this.articulos.get(x).getCost());
                            view.setTag(x);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!tipo.equals("FUNDACIONES"))
                                        openDetail(view.getTag());
                                    else
                                        openDonation(view.getTag());
                                }
                            });
                            if (tipo.equals("FUNDACIONES"))
                                lyTitle.setVisibility(View.GONE);
                            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                            numViews = 0;
                        }

                        // A row is added only once it holds two tiles, and a wide tile is added at
                        // once. With numViews at 1, the row waits for its second tile.
                        if (numViews == 2 || numViews == 0) {
                            container.addView(view);
                        }
                    }
                    // A row left holding one item at the end is added as it is.
                    if (numViews == 1) {
                        container.addView(llRow);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("articulosMarket", "poblarGrid: " + ex.getMessage());
            }

        }

        /**
         * Returns true only when the reply is HTTP 200, the body parses as JSON, and its "success"
         * flag is true. Every article field is read with getString, so a single missing key fails
         * the whole call. The articles parsed before that key stay in allArticulos.
         */
        public boolean fetchArticulos() {

            BufferedReader reader = null;
            Boolean success = false;

            try {
                URL url = new URL(this.context.getString(R.string.URL_ARTICULOS_MARKETPLACE));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idioma", this.language())
                        .appendQueryParameter("id_categoria", this.categoryId);
                // The encoded query has no leading "?" and becomes the form body, for example
                // idioma=spanish&id_categoria=4.
                String query = builder.build().getEncodedQuery();
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                con.connect();
                int responseCode = con.getResponseCode();
                // Any other status leaves success false without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuffer sbuffer = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators; the JSON parser does not need them.
                        sbuffer.append(line);
                    }

                    reader.close();
                    JSONObject json;

                    try {
                        json = new JSONObject(sbuffer.toString());
                        // A missing or non-boolean "success" key throws a JSONException, which the
                        // catch below turns into false.
                        success = json.getBoolean("success");
                        if (success) {

                            JSONArray articulosArray = json.getJSONArray("articulos");
                            ItemDetail articulo;
                            JSONObject articuloJson;

                            for (int i = 0; i < articulosArray.length(); i++) {
                                articuloJson = articulosArray.getJSONObject(i);
                                articulo = new ItemDetail();
                                articulo.setId(articuloJson.getString("id_article"));
                                articulo.setName(articuloJson.getString("name_article"));
                                articulo.setDescription(articuloJson.getString("description_article"));
                                articulo.setImage(articuloJson.getString("img_article"));
                                articulo.setCost(articuloJson.getString("credits"));
                                articulo.setCategoryId(articuloJson.getString("id_category_marketplace"));
                                articulo.setCountry(articuloJson.getString("country"));
                                articulo.setLanguage(articuloJson.getString("language"));
                                articulo.setTranslatedName(articuloJson.getString("translation_name"));
                                articulo.setTranslatedDescription(articuloJson.getString("translation_description"));
                                this.allArticulos.add(articulo);
                            }
                            success = true;

                        }
                    } catch (JSONException ex) {
                        success = false;
                    }
                } else {
                    System.out.println("POST request not worked");
                }
            } catch (Exception ex) {
                Log.e("articulosMarket", "callObtenerCreditosUsuario: error " + ex.getMessage());
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Exception ex) {
                    Log.e("articulosMarket", "callObtenerCreditosUsuario: " + ex.getMessage());
                }
            }
            return success;
        }

        /**
         * The tag is the index in articulos, the list most recently drawn and shuffled. The
         * ItemDetail is passed under the key "ARTICULOMARKET", which MarketplaceDonativo reads
         * back with getSerializable.
         */
        void openDetail(Object viewTag) {
            Intent intent = new Intent(this.context, MarketplaceProductoDetalle.class);
            Integer position = (Integer) viewTag;

            intent.putExtra("ARTICULOMARKET", articulos.get(position.intValue()));
            this.context.startActivity(intent);
        }

        /**
         * This mirrors openDetail and sends the same extra to the donation screen.
         */
        void openDonation(Object viewTag) {
            Intent intent = new Intent(this.context, MarketplaceDonativo.class);
            Integer position = (Integer) viewTag;
            intent.putExtra("ARTICULOMARKET", articulos.get(position.intValue()));
            this.context.startActivity(intent);
        }

        /**
         * This value is sent as the "idioma" parameter. Any locale other than "es_MX" or "en_US"
         * falls back to "spanish".
         */
        private String language() {
            switch (this.session.getLocale()) {
                case "es_MX": return "spanish";
                case "en_US": return "english";
                default: return "spanish";
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
