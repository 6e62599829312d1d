/*
 * Exercises DatabaseHelper on Robolectric's application context, with each test beginning after a
 * first start made by initializeDatabase. The tests check the countries and states copied in, that
 * a later start keeps user rows, that an older file is brought back up to date, and that catalogue
 * inserts are answered by the name and id lookups. Within a test, db and a new helper on the same
 * context read and write the same data, which the second and third tests rely on.
 */
package com.vellelio.scrapital.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Carrier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The start's database step, as SplashScreen runs it, and the lookups the screens make. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private Context context;
    private DatabaseHelper db;

    @Before
    public void firstStart() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context);
        db.initializeDatabase();
    }

    @Test
    public void firstStartCopiesCountriesAndStates() {
        ArrayList<String> countries = db.getCountryNames();
        // Index 0 holds the prompt text from resources rather than a country, so the real names
        // start at index 1.
        assertEquals(context.getString(R.string.selecc_pais), countries.get(0));
        assertTrue(countries.contains("Mexico"));
        // Going from name to code and back checks that the two lookups agree.
        assertEquals("Mexico", db.getCountryName(db.getCountryCode("Mexico")));
        ArrayList<String> states = db.getStateNames();
        assertEquals(context.getString(R.string.selecc_estado), states.get(0));
        // That is the prompt plus 32 state names.
        assertEquals(33, states.size());
        assertEquals("Jalisco", db.getStateName(db.getStateCode("Jalisco")));
    }

    @Test
    public void nextStartKeepsTheUsersData() {
        db.insertSuggestion("Av. Juarez 10", "9 a 14");
        // A new helper's initializeDatabase stands for the next start, and reading through db
        // afterwards shows that the inserted row survived it.
        new DatabaseHelper(context).initializeDatabase();
        assertEquals("Av. Juarez 10", db.getSuggestions().get(0).getLocation());
        assertEquals("9 a 14", db.getSuggestions().get(0).getHarvestHour());
    }

    @Test
    public void anOlderFileIsUpgradedOnTheNextStart() {
        // Dropping two tables and setting the version to 1 makes the file look older, and closing
        // it lets the next start open it afresh.
        String path = context.getDatabasePath("scrapital.sqlite").getPath();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE sugerencias");
        file.execSQL("DROP TABLE transportistas");
        file.setVersion(1);
        file.close();
        new DatabaseHelper(context).initializeDatabase();
        // These inserts only work if the start recreated both dropped tables.
        db.insertSuggestion("Calle 5", "tarde");
        db.insertCarrier("3", "Fletes", "Local", "http://localhost/", "f.png", 1);
        assertEquals("Calle 5", db.getSuggestions().get(0).getLocation());
        assertEquals("Fletes", db.getCarriers().get(0).getName());
    }

    @Test
    public void catalogueLookupsAnswerAfterTheInserts() {
        db.insertCategory("5", "Metales", "INDUSTRY", "metales.png");
        db.insertCategory("6", "Organicos", "RESIDENTIAL", "organicos.png");
        db.insertSubcategory("7", "Cobre", "5", "Cable", "cobre.png");
        db.insertSubcategory("8", "Aluminio", "5", "Latas", "aluminio.png");
        db.insertCarrier("1", "Transportes Norte", "Pesado", "http://localhost/norte", "norte.png", 1);
        db.insertCarrier("2", "Mudanzas Sur", "Ligero", "http://localhost/sur", "sur.png", 0);
        db.insertUnit("1", "Kilogramo", "kg");
        db.insertCurrency("1", "Peso mexicano", "$", "MXN", "1");

        // With one category of each type, true returns the INDUSTRY one and false the RESIDENTIAL
        // one.
        assertEquals(Arrays.asList("Metales"), db.getCategoryNames(true));
        assertEquals(Arrays.asList("Organicos"), db.getCategoryNames(false));
        // The int 5 matches the text "5" given as the subcategories' category, and the names come
        // back in insertion order.
        assertEquals(Arrays.asList("Cobre", "Aluminio"), db.getSubcategoryNames(5));
        assertEquals("5", db.getCategoryIdByName("Metales"));
        assertEquals("8", db.getSubcategoryIdByName("Aluminio", "5"));
        assertEquals("7", db.getSubcategoryIdInCategory(5, "Cobre"));
        // Cobre exists, but under category 5, so looking it up in 6 gives null.
        assertNull(db.getSubcategoryIdByName("Cobre", "6"));
        assertEquals("Cobre", db.getSubcategories().get(0).getName());
        assertEquals("INDUSTRY", db.getCategories().get(0).getType());

        ArrayList<Carrier> carriers = db.getCarriers();
        assertEquals(2, carriers.size());
        assertEquals("1", carriers.get(0).getId());
        // The last insert argument, 1 or 0, becomes isEnabled true or false.
        assertTrue(carriers.get(0).isEnabled());
        assertTrue(!carriers.get(1).isEnabled());

        assertEquals(Arrays.asList("Kilogramo"), db.getUnitNames());
        assertEquals("kg", db.getUnits().get(0).getShortName());
        assertEquals(Arrays.asList("Peso mexicano"), db.getCurrencyNames());
        assertEquals("$", db.getCurrencies().get(0).getSign());
    }
}
