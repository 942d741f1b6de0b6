/*
 * Persists wish lists in the ZipInWishListDB SQLite database, at schema version 3, using two
 * tables linked only by the list name. wishname holds each list's _id and name, and favourites
 * holds one row per saved product, with that list's name copied into wishListName. onCreate and
 * onUpgrade run the same drop-and-create script, so an upgrade wipes every saved list. Query
 * methods hand back open Cursors, which the caller then owns and must close.
 */
package com.app.zipin.data2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WishListDbHelper extends SQLiteOpenHelper {

    /**
     * _id has no key or autoincrement, so the caller chooses its value and duplicates are
     * accepted.
     */
    String createTableSql="CREATE  TABLE wishname (_id integer ,wishListName TEXT )";


    public WishListDbHelper(Context context) {
        super(context, "ZipInWishListDB", null, 3);
        }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS `favourites`;");
        db.execSQL("DROP TABLE IF EXISTS `wishname`;");
        db.execSQL("CREATE TABLE favourites(wishListName TEXT,product_id TEXT,name TEXT,thumbnail TEXT,final_price TEXT,isfav TEXT,manfacturer TEXT,actualPrice TEXT,qty TEXT,stock TEXT);");
        db.execSQL(createTableSql+";");

    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.e("========","========CREATE TABLE favourites(wishListName TEXT,product_id TEXT,name TEXT,thumbnail TEXT,final_price TEXT,isfav TEXT,manfacturer TEXT,actualPrice TEXT,qty TEXT,stock TEXT)");
        db.execSQL("DROP TABLE IF EXISTS `favourites`;");
        db.execSQL("DROP TABLE IF EXISTS `wishname`;");
        db.execSQL("CREATE TABLE favourites(wishListName TEXT,product_id TEXT,name TEXT,thumbnail TEXT,final_price TEXT,isfav TEXT,manfacturer TEXT,actualPrice TEXT,qty TEXT,stock TEXT);");
        db.execSQL(createTableSql+";");

    }


    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insertWishList(int id,String name)
    {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("wishListName", name);

        // insert row
        long insertId = db.insert("wishname", "wishListName", values);

        return  insertId;
    }

    /**
     * Writes one product row into favourites under wishListName. Readers have to use the column
     * name manfacturer exactly as it is spelled in the table. Returns the row id, or -1 on
     * failure.
     */
    public long insertFavourite(String wishListName,String product_id,String name,String thumbnail,String final_price,String isfav,String manfacturer,String actualPrice,String qty,String stock)
    {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wishListName", wishListName);
        values.put("product_id", product_id);
        values.put("name", name);
        values.put("thumbnail", thumbnail);
        values.put("final_price", final_price);
        values.put("isfav", 1);
        values.put("manfacturer", manfacturer);
        values.put("actualPrice", actualPrice);

        values.put("qty", qty);
        values.put("stock", stock);



        // insert row
        long insertId = db.insert("favourites", "product_id", values);

        return  insertId;
    }

    public Cursor getAllWishLists() {
        String selectQuery = "select  * from wishname";
        SQLiteDatabase db = getReadableDatabase();
       return db.rawQuery(selectQuery, null);
    }



    public Cursor getAllFavourites(String name) {
        String selectQuery = "select  * from favourites";
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(selectQuery, null);
    }



    /**
     * Renames every wishname row whose name equals search and returns true if at least one row
     * changed. favourites rows keep the old name until renameWishListFavourites is called with the
     * same pair of names.
     */
    public boolean renameWishList(int pos, String search, String name) {
        Log.e("----", "-----------"+name+"===="+search);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("wishListName", name);
        return db.update("wishname", cv, "wishListName=?", new String[]{String.valueOf(search)}) > 0;
    }

    /**
     * Deletes every favourites row in the named list and reports whether any existed; pairing it
     * with deleteWishList removes a list completely.
     */
    public boolean removeFavourite(String isfav, String wishListName) {
        SQLiteDatabase db = getReadableDatabase();
        return db.delete("favourites", "wishListName=?", new String[]{String.valueOf(wishListName)}) > 0;
    }

    /**
     * The name is bound as a query parameter, so names containing quotes need no escaping.
     */
    public Cursor getFavouritesByWishList(String wishListName)
    {
        String selectQuery = "select  * from favourites where wishListName = ?";
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(selectQuery,new String[]{String.valueOf(wishListName)});

    }

    public boolean deleteWishList(String isfav, String wishListName) {
        SQLiteDatabase db = getReadableDatabase();
        return db.delete("wishname", "wishListName=?", new String[]{String.valueOf(wishListName)}) > 0;
    }
    /**
     * The first argument is matched against product_id, so only that product is removed from the
     * given list.
     */
    public boolean removeFavouriteProduct(String isfav, String wishListName) {
        SQLiteDatabase db = getReadableDatabase();
        return db.delete("favourites", "wishListName=? AND product_id=?", new String[]{String.valueOf(wishListName), String.valueOf(isfav)}) > 0;
    }

    public boolean renameWishListFavourites(String oldName, String newName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("wishListName",newName);
        return db.update("favourites",cv,"wishListName=?",new String[]{String.valueOf(oldName)}) > 0;
    }
}
