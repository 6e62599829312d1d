package com.vellelio.scrapital;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;

import java.util.ArrayList;

/**
 * Hosts a product list in R.id.frame: the publications of the subcategory named by the SUBCATEGORIA
 * extra, or the user's own publications when it is empty. The product views opened from the list
 * show the add-on picker with this activity as its host, so onDone goes on to the fragment shown.
 */
public class ProductosActivity extends AppCompatActivity implements ResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);
        if (savedInstanceState == null) {
            String subcategoria = getIntent().getStringExtra("SUBCATEGORIA");
            Fragment fragment = new ProductosActivosFragment();
            if (!TextUtils.isEmpty(subcategoria)) {
                fragment = new ProductosFragment();
                Bundle args = new Bundle();
                args.putString("SUBCATEGORIA", subcategoria);
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }
    }

    @Override
    public void onDone(boolean success) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame);
        if (shown instanceof ResultCallback) {
            ((ResultCallback) shown).onDone(success);
        }
    }

    @Override
    public void onPublicationListResult(boolean success, boolean empty, ArrayList<Publication> publications) {
    }

    @Override
    public void onListResult(boolean success, ArrayList<String> items, Object extra) {
    }

    @Override
    public void onMessageResult(boolean success, String message) {
    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> maps) {
    }

    @Override
    public void onPublicationResult(boolean success, Publication publication) {
    }
}
