/*
 * Keeps the app's SQLite data in one file that ships prebuilt in the assets and is copied into the
 * app's databases directory on first run. On later runs the existing file is upgraded in place to
 * DATABASE_VERSION. Every other method opens its own read-write connection to the path set in the
 * constructor, runs one query, insert or delete, and closes it again, so no connection is held
 * between calls. Read methods turn rows into name lists, name-to-id maps or model objects. Call
 * initializeDatabase before any other method, because those methods open the file without the
 * create flag and need it to exist.
 */
package com.vellelio.scrapital.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Currency;
import com.vellelio.scrapital.model.Carrier;
import com.vellelio.scrapital.model.Subcategory;
import com.vellelio.scrapital.model.PickupAddress;
import com.vellelio.scrapital.model.QuantityUnit;
import com.vellelio.scrapital.model.Category;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends SQLiteOpenHelper mainly so that getReadableDatabase can create the databases directory.
 * Normal reads and writes bypass the helper and go through SQLiteDatabase.openDatabase on
 * databaseFilePath.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to the helper and written into the copied or upgraded file. Raising it
     * needs a matching oldVersion block in onUpgrade.
     */
    private static int DATABASE_VERSION = 3;

    /**
     * Only a starting value: the constructor replaces it with the directory that the Context
     * reports. Because the field is static, the last constructed helper sets it for every
     * instance.
     */
    private static String databasePath = "/data/data/com.vellelio.scrapital/databases/";
    private static String databaseName = "scrapital.sqlite";
	/**
	 * This initializer runs before the constructor body, using the default path. The constructor
	 * then recomputes it from the real directory.
	 */
	private String databaseFilePath = databasePath + databaseName;

    /**
     * Needed for the assets (copyDatabaseFromAssets) and for string resources (the prompt entries
     * in getCountryNames and getStateNames).
     */
    Context context = null;

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, DATABASE_VERSION);

        this.context = context;
        // getDatabasePath gives the full file path, and getParent strips the file name. The
        // trailing slash lets the name be appended directly.
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";
        databaseFilePath = databasePath + databaseName;
    }

    /**
     * Check if the current database file exists on the system, and returns
     * true or false depending on the result.
     * @return    True if the database file exists, false otherwise
     */
    private boolean databaseExists() {
        // The answer is whether a read-write open succeeds, not only whether a file is there. An
        // unreadable or non-database file also counts as absent, so initializeDatabase would
        // overwrite it with the asset copy.
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) { }
        // Closes the probe connection at once so it does not compete with the connections that
        // later methods open.
        if (db != null) db.close();

        return db != null ? true : false;
    }

    /**
     * Copy the database from the assets folder onto the device internal
     * storage
     * @throws IOException
     */
    private void copyDatabaseFromAssets() throws IOException {
        // The asset must carry the same name as the target file, held in databaseName.
        InputStream inputStream = this.context.getAssets().open(databaseName);
        String databaseFilePath = databasePath + databaseName;

        // FileOutputStream truncates any file the helper created just before, so the result is a
        // byte-for-byte copy of the asset.
        OutputStream outputStream = new FileOutputStream(databaseFilePath);
        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 at end of stream, which ends the loop. The last chunk can be shorter
        // than 1024 bytes, which is why only length bytes are written.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();

        // Stamping DATABASE_VERSION marks the copied schema as current. For example, after this
        // copy the next start finds the file, reads version 3, and onUpgrade(db, 3, 3) skips both
        // CREATE blocks.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(DATABASE_VERSION);
        db.close();

    }

    /**
     * Returns a list that always holds exactly one element: the first row of sugerencias as a
     * PickupAddress, or null when the table is empty. insertSuggestion keeps the table to at most
     * one row, so only the first row matters.
     */
    public ArrayList<PickupAddress> getSuggestions() {
        ArrayList<PickupAddress> sugerencias = new ArrayList<PickupAddress>();
        PickupAddress sugerencia = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from sugerencias", null);
        // The row is read only when getCount is above zero. Reading columns on an empty cursor
        // would throw, because moveToFirst leaves no current row.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            sugerencia = new PickupAddress();
            sugerencia.setLocation(cursor.getString(cursor.getColumnIndex("direccion")));
            sugerencia.setHarvestHour(cursor.getString(cursor.getColumnIndex("horario_recoleccion")));
        }
        sugerencias.add(sugerencia);

        cursor.close();
        db.close();

        return sugerencias;
    }

    /**
     * Performs the tasks for initializing the application database
     *
     * If the database doesn't exists, copy it from the assets folder and continue
     * normal operations.
     *
     * If the database already exists, open it and pass its stored version to
     * 'onUpgrade()', which performs any pending schema upgrades and stamps the
     * database with DATABASE_VERSION.
     */
    public void initializeDatabase() {
        // The two branches do not overlap. A fresh copy is already stamped with the current
        // version, so it never goes through onUpgrade on this run.
        if (!databaseExists()) {
            // Opening through the helper first makes the framework create the databases directory
            // and an empty file, so the FileOutputStream below has a directory to write into. The
            // helper's connection is closed before the copy overwrites that file.
            this.getReadableDatabase();
            this.close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                // Error is unchecked and is not caught here, so a failed copy stops the caller and
                // leaves no usable database file.
                throw new Error("Error copying database");
            }
        } else {
            // The file is opened directly, not through the helper, so the helper never runs its
            // own version check. Upgrades happen only through the explicit onUpgrade call below.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
            // Worked example: a file stamped 1 runs both CREATE TABLE statements and ends at 3. A
            // file stamped 2 creates only transportistas. A file already at 3 changes nothing.
            onUpgrade(db, db.getVersion(), DATABASE_VERSION);
            db.close();
        }
    }

    /**
     * The helper calls this only when it creates an empty file, which happens in
     * initializeDatabase just before the asset copy replaces that file. The tables come from the
     * asset, so nothing is built here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // no need to use this method in this case
    }

    /**
     * Each block runs when the stored version is below the version that introduced its table, so
     * one call can climb several versions in order. The tables are created without IF NOT EXISTS,
     * so the stored version must match the real schema. A file stamped 1 that already has
     * sugerencias would make the first execSQL throw.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // well..., we only have three versions right now...
        // this will actually perform the upgrade operations

        if (oldVersion < 2) { // <-- database changes for version 1 to 2
            // This table backs the single saved pickup suggestion read by getSuggestions and
            // written by insertSuggestion.
            db.execSQL("CREATE TABLE \"sugerencias\" (\"direccion\" TEXT, \"horario_recoleccion\" TEXT)");
        }
        // Carrier rows: id is an autoincrement key, and activo is an integer flag that getCarriers
        // reads as true when it is nonzero.
        if (oldVersion < 3) { // <-- database changes for version 2 to 3
            db.execSQL("CREATE TABLE \"transportistas\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"nombre\" TEXT, \"descripcion\" TEXT, \"url\" TEXT, \"rutaimagen\" TEXT, \"activo\" INTEGER DEFAULT 0)");
        }

        // if you need to add a new version, don't forget to insert the new code for performing
        // the database upgrade

        db.setVersion(DATABASE_VERSION);
        // The version written just above is DATABASE_VERSION, not the newVersion argument. This
        // onCreate call runs the empty method and leaves the schema unchanged.
        this.onCreate(db);
    }

    /**
     * Replaces any saved suggestion rather than adding one. clearSuggestions runs on its own
     * connection first, so the table ends with exactly this one row.
     */
    public void insertSuggestion(String address, String harvestHour) {
        clearSuggestions();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

        ContentValues values = new ContentValues();
        values.put("direccion", address);
        values.put("horario_recoleccion", harvestHour);
        db.insert("sugerencias", null, values);

        db.close();
    }

    /**
     * Writes one row into unidades with a caller-chosen _id. An insert that collides with an
     * existing key is reported through insert's -1 return.
     */
    public boolean insertUnit(String id, String name, String abbr) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("name", name);
            values.put("short_name", abbr);
            // insert reports failure by returning -1 instead of throwing. The catch covers only a
            // failure to open the file. Either failure returns false.
            long row = db.insert("unidades", null, values);

            db.close();
            return row != -1;
        } catch (Exception e) {
            Log.e("DBHelper", "insertUnidad: " + e.getMessage());
        }
        return false;
    }

    /**
     * Nothing here catches exceptions, so an open failure reaches the caller. A rejected insert is
     * not checked: the method returns true whatever insert reports.
     */
    public boolean insertCurrency(String id, String name, String symbol, String active, String conversionRate) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("sign", symbol);
        values.put("active", active);
        values.put("conversion_rate", conversionRate);
        db.insert("monedas", null, values);

        db.close();
        return true;
    }

    /**
     * Uses the same open-catch and -1 check as insertUnit. type should be INDUSTRY or RESIDENTIAL,
     * the only values that getCategoryNames selects.
     */
    public boolean insertCategory(String id, String name, String type, String icon) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("nombre", name);
            values.put("tipo", type);
            values.put("imagen", icon);
            long row = db.insert("categorias", null, values);

            db.close();
            return row != -1;
        } catch (Exception e) {
            Log.e("DBHelper", "insertCategoria: " + e.getMessage());
        }

        return false;
    }

    /**
     * The first entry is the localized prompt string, so each country name sits one index after
     * its row order, and an empty table gives a one-entry list. Callers that map a position back
     * to a country must allow for this offset.
     */
    public ArrayList<String> getCountryNames() {
        ArrayList<String> paises = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from paises", null);
        cursor.moveToFirst();
        String selector = this.context.getResources().getString(R.string.selecc_pais);
        paises.add(selector);
        // The isAfterLast loop also covers the empty case: on an empty cursor moveToFirst leaves
        // it past the end, so the body never runs.
        while (cursor.isAfterLast() == false) {
            paises.add(cursor.getString(cursor.getColumnIndex("nombre")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return paises;
    }

    /**
     * When several rows share the code, the loop keeps the last one's nombre. It returns null when
     * no row matches.
     */
    public String getCountryName(String code) {
        String pais = null;

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        // String.valueOf turns a null code into the text "null", so a null argument searches for
        // that literal instead of matching nothing.
        Cursor cursor = db.rawQuery("select nombre from paises where codigo=?", new String[] { String.valueOf(code) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            pais = cursor.getString(cursor.getColumnIndex("nombre"));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return pais;
    }

    /**
     * The reverse of getCountryName: the last matching row wins, and no match gives null. Passing
     * the prompt string from getCountryNames normally finds no row and returns null.
     */
    public String getCountryCode(String name) {
        String code = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select codigo from paises where nombre=?", new String[] { String.valueOf(name) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            code = cursor.getString(cursor.getColumnIndex("codigo"));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return code;
    }

    /**
     * Works like getCountryNames, with the state prompt string at index 0 ahead of every nombre
     * from estados.
     */
    public ArrayList<String> getStateNames() {
        ArrayList<String> estados = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from estados", null);
        cursor.moveToFirst();
        String selector = this.context.getResources().getString(R.string.selecc_estado);
        estados.add(selector);
        while (cursor.isAfterLast() == false) {
            estados.add(cursor.getString(cursor.getColumnIndex("nombre")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return estados;
    }

    /**
     * The last row whose nombre matches gives the code. With no match it returns null, and a null
     * name is sent as the text "null".
     */
    public String getStateCode(String name) {
        String code = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select codigo from estados where nombre=?", new String[] { String.valueOf(name) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            code = cursor.getString(cursor.getColumnIndex("codigo"));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return code;
    }

    /**
     * The last row whose codigo matches gives the name, or null when none matches.
     */
    public String getStateName(String code) {
        String estado = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select nombre from estados where codigo=?", new String[] { String.valueOf(code) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            estado = cursor.getString(cursor.getColumnIndex("nombre"));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return estado;
    }

    /**
     * The flag picks between the two literal tipo values, so categories stored with any other tipo
     * never appear in either list.
     */
    public ArrayList<String> getCategoryNames(boolean esIndustria) {
        ArrayList<String> categorias = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor;
        if (esIndustria) {
            cursor = db.rawQuery("select * from categorias where tipo='INDUSTRY'", null);
        } else {
            cursor = db.rawQuery("select * from categorias where tipo='RESIDENTIAL'", null);
        }
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            categorias.add(cursor.getString(cursor.getColumnIndex("nombre")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return categorias;
    }

    /**
     * The int is concatenated into the SQL, which is enough here because it can only form a
     * number.
     */
    public ArrayList<String> getSubcategoryNames(int code) {
        ArrayList<String> subcategorias = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from subcategorias where idCategoria=" + code, null);
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            subcategorias.add(cursor.getString(cursor.getColumnIndex("nombre")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return subcategorias;
    }

    /**
     * Only the name column of each unidades row is returned, in cursor order. getUnits gives the
     * full rows.
     */
    public ArrayList<String> getUnitNames() {
        ArrayList<String> unidades = new ArrayList<String>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from unidades", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            unidades.add(cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return unidades;
    }

    /**
     * Only the name column of each monedas row is returned. getCurrencies gives every column as a
     * Currency.
     */
    public ArrayList<String> getCurrencyNames() {
        ArrayList<String> monedas = new ArrayList<String>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from monedas", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            monedas.add(cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return monedas;
    }

    /**
     * Returns at most one entry: the key is the requested name and the value is its _id as a
     * string. Rows with _id 4 or below are skipped. When several rows share the name, the last row
     * read sets the value.
     */
    public HashMap<String, String> getCategoryMapByName(String name) {
        HashMap<String, String> categorias = new HashMap<String, String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor;
        cursor = db.rawQuery("select * from categorias where _id > 4 and nombre=?", new String[] { String.valueOf(name) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // _id is read as a string, so callers receive the id as text whatever the column's
            // stored type.
            categorias.put(cursor.getString(cursor.getColumnIndex("nombre")), cursor.getString(cursor.getColumnIndex("_id")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return categorias;
    }

    /**
     * Like getCategoryMapByName, but the match also requires the given idCategoria, and
     * subcategory ids of 4 or below are skipped.
     */
    public HashMap<String, String> getSubcategoryMap(String name, String code) {
        HashMap<String, String> subcategorias = new HashMap<String, String>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from subcategorias where _id > 4 and nombre=? and idCategoria=?", new String[] { String.valueOf(name), String.valueOf(code) });
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            subcategorias.put(cursor.getString(cursor.getColumnIndex("nombre")), cursor.getString(cursor.getColumnIndex("_id")));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return subcategorias;
    }
    
    /**
     * Maps every subcategory name in the category to its _id, with no lower bound on _id, unlike
     * getSubcategoryMap. Duplicate names keep the id of the last row read.
     */
    public HashMap<String, String> getSubcategoryMapByCategory(int categoriaId) {
        HashMap<String, String> subcategorias = new HashMap<String, String>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from subcategorias where idCategoria=" + categoriaId, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            subcategorias.put(cursor.getString(cursor.getColumnIndex("nombre")), cursor.getString(cursor.getColumnIndex("_id")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return subcategorias;
    }

    /**
     * The map has only the requested name as a possible key. The result is that row's _id, or null
     * when no category with _id above 4 has the name.
     */
    public String getCategoryIdByName(String name) {
        HashMap<String, String> mapa = getCategoryMapByName(name);
        return mapa.get(name);
    }

    /**
     * The result is null when no subcategory in that category has the name and an _id above 4.
     */
    public String getSubcategoryIdByName(String name, String code) {
        HashMap<String, String> mapa = getSubcategoryMap(name, code);
        return mapa.get(name);
    }

    /**
     * Unlike getSubcategoryIdByName, this lookup includes subcategories with _id 4 or below,
     * because getSubcategoryMapByCategory applies no _id filter.
     */
    public String getSubcategoryIdInCategory(int categoryId, String name) {
        HashMap<String, String> mapa = getSubcategoryMapByCategory(categoryId);
        // Scans the keys for an exact, case-sensitive match and returns its id. It falls through
        // to null when none matches, including when name is null.
        for (String nombre : mapa.keySet()) {
            if (nombre.equals(name)) {
                return mapa.get(nombre);
            }
        }
        return null;
    }

    /**
     * Returns true in every case: the insert result is not read, and a caught exception is only
     * logged.
     */
    public boolean insertSubcategory(String id, String name, String codigo, String descripcion, String icon) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("nombre", name);
            values.put("idCategoria", codigo);
            values.put("descripcion", descripcion);
            values.put("imagen", icon);
            db.insert("subcategorias", null, values);

            db.close();
        } catch (Exception e) {
            Log.e("DBHelper", "insertSubCategoria: " + e.getMessage());
        }

        return true;
    }

    /**
     * enabled is stored in activo as given. getCarriers treats any nonzero value as enabled, for
     * example 1 gives true and 0 gives false.
     */
    public boolean insertCarrier(String carrierId, String name, String description, String url, String imagePath, int enabled) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

            ContentValues values = new ContentValues();
            values.put("id", carrierId);
            values.put("nombre", name);
            values.put("descripcion", description);
            values.put("url", url);
            values.put("rutaimagen", imagePath);
            values.put("activo", enabled);
            db.insert("transportistas", null, values);

            db.close();
        } catch (Exception e) {
            Log.e("DBHelper", "insertTransportista: " + e.getMessage());
        }

        // Like insertSubcategory, reports true even when the insert was rejected or an exception
        // was logged.
        return true;
    }

    /**
     * Passing a null where clause to delete removes every row. The table and its schema stay in
     * place.
     */
    public void clearSuggestions() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("sugerencias", null, null);
        db.close();
    }

    /**
     * Deletes categories only. Rows in subcategorias that point to these categories through
     * idCategoria are left as they are.
     */
    public void clearCategories() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("categorias", null, null);
        db.close();
    }

    public void clearSubcategories() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("subcategorias", null, null);
        db.close();
    }
    
    /**
     * Every carrier row is removed. Rows inserted afterwards keep the ids passed to insertCarrier,
     * since the id column is set explicitly.
     */
    public void clearCarriers() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("transportistas", null, null);
        db.close();
    }

    public void clearUnits() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("unidades", null, null);
        db.close();
    }

    public void clearCurrencies() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("monedas", null, null);
        db.close();
    }

    /**
     * Get all the carriers from the carriers table
     * 
     * @return A Carrier ArrayList with all the carriers from the database
     */
    public ArrayList<Carrier> getCarriers() {
    	// Builds one Carrier per transportistas row, in cursor order. An empty table, such as one
    	// just created by onUpgrade, gives an empty list.
    	ArrayList<Carrier> carriers = new ArrayList<Carrier>();
    	
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
	    
	    Cursor cursor = db.rawQuery("select * from transportistas", null);
	    cursor.moveToFirst();
	    while (cursor.isAfterLast() == false) {
	        Carrier carrier = new Carrier();
	        carrier.setId(cursor.getString(cursor.getColumnIndex("id")));
	        carrier.setName(cursor.getString(cursor.getColumnIndex("nombre")));
	        carrier.setDescription(cursor.getString(cursor.getColumnIndex("descripcion")));
	        carrier.setUrl(cursor.getString(cursor.getColumnIndex("url")));
	        carrier.setImage(cursor.getString(cursor.getColumnIndex("rutaimagen")));
	        // activo is an integer flag, turned into a boolean here by testing for nonzero.
	        carrier.setEnabled(cursor.getInt(cursor.getColumnIndex("activo")) != 0);

	        carriers.add(carrier);
	        cursor.moveToNext();
	    }
	    cursor.close();
	    db.close();
	    
		return carriers;
    }

    /**
     * Returns every category regardless of tipo and includes ids of 4 or below, unlike the name
     * lookups above.
     */
    public ArrayList<Category> getCategories() {
    	ArrayList<Category> categories = new ArrayList<Category>();
    	
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
	    
	    Cursor cursor = db.rawQuery("select * from categorias", null);
	    cursor.moveToFirst();
	    while (cursor.isAfterLast() == false) {
	        Category category = new Category();
	        category.setId(cursor.getString(cursor.getColumnIndex("_id")));
	        category.setName(cursor.getString(cursor.getColumnIndex("nombre")));
	        category.setType(cursor.getString(cursor.getColumnIndex("tipo")));
	        category.setImage(cursor.getString(cursor.getColumnIndex("imagen")));

	        categories.add(category);
	        cursor.moveToNext();
	    }
	    cursor.close();
	    db.close();
	    
		return categories;
    }

    /**
     * Every subcategory across all categories. Callers can group them with the categoryId copied
     * from idCategoria.
     */
    public ArrayList<Subcategory> getSubcategories() {
    	ArrayList<Subcategory> subcategories = new ArrayList<Subcategory>();
    	
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
	    
	    Cursor cursor = db.rawQuery("select * from subcategorias", null);
	    cursor.moveToFirst();
	    while (cursor.isAfterLast() == false) {
	        Subcategory subcategory = new Subcategory();
	        subcategory.setId(cursor.getString(cursor.getColumnIndex("_id")));
	        // idCategoria is read as a string, which keeps it in the same form as the Category ids
	        // that getCategories returns.
	        subcategory.setCategoryId(cursor.getString(cursor.getColumnIndex("idCategoria")));
	        subcategory.setName(cursor.getString(cursor.getColumnIndex("nombre")));
	        subcategory.setDescription(cursor.getString(cursor.getColumnIndex("descripcion")));
	        subcategory.setImage(cursor.getString(cursor.getColumnIndex("imagen")));

	        subcategories.add(subcategory);
	        cursor.moveToNext();
	    }
	    cursor.close();
	    db.close();
	    
		return subcategories;
    }

    
    /**
     * Get all the units from the units table
     * 
     * @return A QuantityUnit ArrayList with all the units from the database
     */
    public ArrayList<QuantityUnit> getUnits() {
        // One QuantityUnit per unidades row, holding the id, name and short_name columns as
        // strings.
        ArrayList<QuantityUnit> units = new ArrayList<QuantityUnit>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from unidades", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            QuantityUnit unit = new QuantityUnit();
            unit.setId(cursor.getString(cursor.getColumnIndex("_id")));
            unit.setName(cursor.getString(cursor.getColumnIndex("name")));
            unit.setShortName(cursor.getString(cursor.getColumnIndex("short_name")));

            units.add(unit);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        
        return units;
    }

    /**
     * Get all the currencies from the currencies table
     * 
     * @return A Currency ArrayList with all the currencies from the database
     */
    public ArrayList<Currency> getCurrencies() {
        // One Currency per monedas row. Every column is read with getString, so the setters get
        // text, not numbers.
        ArrayList<Currency> currencies = new ArrayList<Currency>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.rawQuery("select * from monedas", null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            Currency currency = new Currency();
            currency.setId(cursor.getString(cursor.getColumnIndex("_id")));
            currency.setName(cursor.getString(cursor.getColumnIndex("name")));
            currency.setSign(cursor.getString(cursor.getColumnIndex("sign")));
            // active and conversion_rate stay as the strings stored by insertCurrency. Turning
            // them into a flag or a number is left to the Currency model or its callers.
            currency.setActive(cursor.getString(cursor.getColumnIndex("active")));
            currency.setRate(cursor.getString(cursor.getColumnIndex("conversion_rate")));

            currencies.add(currency);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return currencies;
    }

}
