/*
 * Builds step one of the advanced sale form: it inflates the layout, fills the category,
 * subcategory and unit spinners from the DatabaseHelper catalog, and copies each choice into the
 * AdvancedSaleDraft held by the AppState singleton. Choosing a category refills the subcategory
 * spinner and sets categoryId, which the subcategory lookup then needs. Once the location field
 * holds more than 3 characters, each edit runs a geocoder search that refills the shared
 * suggestions list, which LocationSuggestionAdapter shows in the dropdown. The root view, title,
 * step and sale type are also published to AppState so later steps can read them.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.AdvancedSaleDraft;
import com.vellelio.scrapital.state.AppState;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PasoUnoFragment extends android.support.v4.app.Fragment {
    /**
     * Set to the host activity in onCreateView, so the spinner fillers, the geocoder search and
     * the photos button all depend on the view having been created first.
     */
    Context context = null;
    AppState appState;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    /**
     * The three ids are kept as decimal strings because that is the form passed to the draft
     * setters.
     */
    private String subCategoryId;
    private String categoryId;
    private String quantity;
    private AutoCompleteTextView locationInput;
    private DatabaseHelper catalogDatabase;
    /**
     * One list instance shared by searchLocations, every LocationSuggestionAdapter built here and
     * that adapter's filter. It is also the lock object they synchronize on.
     */
    ArrayList<String> suggestions;
    LocationSuggestionAdapter suggestionAdapter;
    private Spinner quantitySpinner;
    private CheckBox fullLotCheckBox;
    private EditText fullLotEditText;
    private EditText titleEditText;

    /**
     * Only fetches the AppState singleton and nulls the view references; every view is looked up
     * later in onCreateView.
     */
    public PasoUnoFragment() {
        AppState.getInstance();
        appState = AppState.getInstance();
        subCategorySpinner = null;
        locationInput = null;
        suggestions = new ArrayList<>();
        quantitySpinner = null;
        fullLotCheckBox = null;
        fullLotEditText = null;
        titleEditText = null;

    }

    /**
     * The unit names keep the order the database returns, and the quantity listener turns a
     * position into an id from that order.
     */
    private void populateQuantitySpinner() {
        ArrayList<String> units = catalogDatabase.getUnitNames();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, units);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quantitySpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The category listener derives ids from positions, so the order of this list decides which id
     * each entry maps to.
     */
    private void populateCategorySpinner() {
        ArrayList<String> categories = catalogDatabase.getCategoryNames(true);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categories);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * A new adapter replaces the old one on every category change, so the subcategory spinner only
     * offers names from the chosen category.
     */
    private void populateSubCategorySpinner(int categoryId) {
        ArrayList<String> subCategories = catalogDatabase.getSubcategoryNames(categoryId);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, subCategories);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subCategorySpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        LinearLayout photosButton;

        View rootView = inflater.inflate(R.layout.fragment_paso_uno,
                container, false);
        context = this.getActivity();
        // A new DatabaseHelper is made each time the view is created, using the activity as its
        // context.
        catalogDatabase = new DatabaseHelper(context);
        photosButton = (LinearLayout) rootView.findViewById(R.id.lyExaminar);
        categorySpinner = (Spinner) rootView.findViewById(R.id.spCategoria);
        subCategorySpinner = (Spinner) rootView.findViewById(R.id.spSubCategoria);
        quantitySpinner = (Spinner) rootView.findViewById(R.id.spCantidad);
        locationInput = (AutoCompleteTextView) rootView.findViewById(R.id.etUbicacion);
        titleEditText = (EditText) rootView.findViewById(R.id.etTitulo);

        // The extra marks the image screen as serving the advanced sale, the same value stored
        // with setSaleType at the end of this method.
        photosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CargaImagenes.class);
                intent.putExtra("TIPO", "AVANZADA");
                context.startActivity(intent);
            }
        });
        // The selection listeners below call getAdvancedSaleDraft() with no null check. An AdvancedSaleDraft must exist
        // before any of them can fire.
        if (appState.getAdvancedSaleDraft() == null) {
            appState.setAdvancedSaleDraft(new AdvancedSaleDraft());
        }
        populateCategorySpinner();
        populateQuantitySpinner();
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps to category id i + 1, so position 2 gives id "3". This relies on
                // the category names being listed in id order starting at 1. The id goes into
                // setCategoryId.
                populateSubCategorySpinner(i + 1);
                categoryId = String.valueOf(i + 1);
                appState.getAdvancedSaleDraft().setCategoryId(categoryId);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Subcategory positions are not ids, so the id is looked up by the shown name
                // within the current category. If the lookup fails, null is stored in the draft.
                subCategoryId = findSubCategoryId(adapterView.getItemAtPosition(i).toString());
                appState.getAdvancedSaleDraft().setSubcategoryId(subCategoryId);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same position-to-id rule as categories: position 0 becomes "1". The id goes into
                // setUnitQuantity.
                quantity = String.valueOf(i + 1);
                appState.getAdvancedSaleDraft().setUnitQuantity(quantity);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        try {
            // Adapter attachment is gated on the field already holding more than 3 characters; for
            // example, 4 characters qualify and 3 do not.
            if (locationInput.getText().toString().length() > 3) {
                locationInput.setThreshold(1);
                suggestionAdapter = new LocationSuggestionAdapter(this.context, R.layout.fragment_venta_basica_industrial, R.id.lbl_name, suggestions);
                locationInput.setAdapter(suggestionAdapter);
            }

            // onTextChanged runs searchLocations on the same call, so by the time afterTextChanged
            // builds a new adapter the suggestions list already holds the new results.
            locationInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {
                    if (locationInput.getText().toString().length() > 3) {
                        searchLocations(context, cs.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                              int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    try {
                        if (locationInput.getText().toString().length() > 3) {
                            // Each qualifying edit rebinds a fresh adapter over the same shared
                            // list. A threshold of 1 lets the dropdown filter after a single typed
                            // character.
                            suggestionAdapter = new LocationSuggestionAdapter(context, R.layout.fragment_venta_basica_industrial, R.id.lbl_name, suggestions);
                            locationInput.setThreshold(1);
                            locationInput.setAdapter(suggestionAdapter);
                        }
                    } catch (Exception ex) {
                        Log.e("pasoUnoFragment", "afterTextChanged: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("pasoUnoFragment", "afterTextChanged: " + ex.getMessage());
        }
        fullLotCheckBox = (CheckBox) rootView.findViewById(R.id.chkLoteCompleto);
        fullLotEditText = (EditText) rootView.findViewById(R.id.etLoteCompleto);

        fullLotCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked box hides the lot amount field and an unchecked one shows it again;
                // only clicks change this, not the box's initial state.
                if (fullLotCheckBox.isChecked()) {
                    fullLotEditText.setVisibility(View.GONE);
                } else {
                    fullLotEditText.setVisibility(View.VISIBLE);
                }

            }
        });
        // Step two reads this step's fields from the latest root view.
        appState.setMainView(rootView);
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Every edit of the title is copied into setSaleTitle.
                appState.setSaleTitle(titleEditText.getText().toString());
            }
        });
        // The title is reset on every view creation and is set again only when the user edits the
        // field, because this call is not an edit and the watcher does not fire for it.
        appState.setSaleTitle(null);
        // Records the current step and sale type in the shared state for the rest of the sale
        // flow.
        appState.setSaleStep("AVANZADAPASO1");
        appState.setSaleType("AVANZADA");
        return rootView;
    }


    /**
     * Precondition: categoryId must already hold a number, since parseInt sits outside the try and
     * a null or non-numeric value throws to the caller. A database error is logged and yields
     * null. For example, categoryId "3" and name X query subcategory X under category 3.
     */
    public String findSubCategoryId(String selectedSubCategory) {
        String subCategoryId = null;
        int categoryIndex = Integer.parseInt(categoryId);
        try {
            subCategoryId = catalogDatabase.getSubcategoryIdInCategory(categoryIndex, selectedSubCategory);
        } catch (Exception ex) {
            Log.e("pasoUnoFragment", "obtenIdSubCategoria: " + ex.getMessage());
        }
        return subCategoryId;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        try {
            super.onActivityCreated(state);
            // Hides the soft keyboard once the activity exists; any exception, such as a missing
            // view, is printed and ignored.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests at most 5 matches. Each one becomes address line, locality and country joined by
     * single spaces, with missing parts replaced by empty strings, so a match without a locality
     * yields two spaces between the other two parts.
     */
    private void searchLocations(Context context, String address) {
        Geocoder fwdGeocoderGoogle = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> listAddresses = fwdGeocoderGoogle.getFromLocationName(address, 5);
            // The list is cleared before results are added, so stale matches never mix with new
            // ones. On IOException it is left empty. The adapter's filter reads the list on its
            // own thread, so the list is changed only while holding it.
            synchronized (suggestions) {
                suggestions.clear();
                // the geocoder may return null when it has no match or no backend
                if (listAddresses != null && listAddresses.size() > 0) {
                    for (int i = 0; i < listAddresses.size(); i++) {
                        String locality = listAddresses.get(i).getLocality();
                        String country = listAddresses.get(i).getCountryName();
                        String addressLine = listAddresses.get(i).getAddressLine(0);
                        suggestions.add((addressLine != null ? addressLine : "") + " "
                                + (locality != null ? locality : "") + " "
                                + (country != null ? country : ""));

                    }

                } else {
                    // With no matches the list gets this one fixed entry, so the dropdown still
                    // shows a row.
                    suggestions.add("sin sugerencias");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Because ArrayAdapter's clear and add work on the list given to its constructor, items,
     * allItems and the fragment's suggestions list are one object here.
     */
    class LocationSuggestionAdapter extends ArrayAdapter<String> {
        int layoutResource;
        Context context;
        ArrayList<String> items, allItems;
        int textViewResourceId;
        String normalizedText = null;
        ArrayList<String> filteredItems;
        TextView labelView = null;
        String currentText = null;
        /**
         * Replaces ArrayAdapter's own filter. Its results are published back into the same shared
         * list it reads from.
         */
        Filter suggestionFilter = new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {

                // A chosen suggestion is put into the field exactly as listed.
                return ((String) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty results with count 0, so publishResults leaves
                // the current entries in place.
                if (constraint != null) {
                    // This runs on the filter's thread: the shared list is read only while
                    // holding it, as the screen changes it only while holding it.
                    synchronized (allItems) {
                        // filteredItems is reused between runs and cleared first, so each run
                        // holds a copy of only the current list.
                        filteredItems.clear();
                        normalizedText = "";

                        // every item is kept; the normalized text is computed but not used for matching
                        for (String currentItem : allItems) {
                            normalizedText = Normalizer.normalize(currentItem, Normalizer.Form.NFD);
                            normalizedText = normalizedText.replaceAll("[^\\p{ASCII}]", "");
                            normalizedText = normalizedText.replaceAll(",", "");
                            normalizedText = normalizedText.replaceAll("\\.", "");
                            filteredItems.add(currentItem);
                        }
                        filterResults.values = filteredItems;
                        filterResults.count = filteredItems.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence,
                                          FilterResults filterResults) {
                try {
                    List<String> filteredList = (ArrayList<String>) filterResults.values;

                    // Only non-empty results replace the shown entries; a count of 0 keeps what is
                    // already there.
                    if (filterResults != null && filterResults.count > 0) {

                        // items is the same object as allItems, so this lock is shared with
                        // performFiltering and searchLocations.
                        synchronized (items) {
                            // Clearing empties the shared list itself, and the loop then refills
                            // it from the filteredItems copy, so the copy must already be complete
                            // before this point.
                            clear();
                            for (String c : filteredList) {
                                add(c);
                                notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        };

        /**
         * Keeps the layout and text view ids passed in, but getView inflates its own row layout
         * rather than the resource given here.
         */
        public LocationSuggestionAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
            this.layoutResource = resource;
            this.textViewResourceId = textViewResourceId;
            this.items = items;
            allItems = items;
            filteredItems = new ArrayList<String>();

        }

        /**
         * Returning the one stored instance makes the AutoCompleteTextView use the custom filter
         * on every query.
         */
        @Override
        public Filter getFilter() {
            return suggestionFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as is; a new row is inflated only when none is offered.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_ubicacion_sugerencias, parent, false);
            }
            // Reads from the shared list by position, so the row text reflects whatever the list
            // holds when the row is drawn.
            currentText = items.get(position);
            if (currentText != null) {
                labelView = (TextView) view.findViewById(R.id.lbl_name);
                // If the row layout has no lbl_name view, the row is returned without any text
                // set.
                if (labelView != null) {
                    labelView.setText(currentText);
                }
            }

            return view;
        }

    }
}
