/*
 * Stores past search terms in the lastSearchHistory table of the ZipInDB SQLite database, at
 * schema version 1. onCreate builds the table with an auto-increment id and a name column, and
 * onUpgrade drops and rebuilds it, so raising the version discards all history. addSearch appends
 * one row, and getSearchHistory reads every stored name back.
 */
package com.app.zipin.data2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SearchHistoryDbHelper extends SQLiteOpenHelper {

    String createTableSql="CREATE TABLE lastSearchHistory(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT)";
    String createTableSql2="CREATE TABLE lastSearchHistory(id TEXT,name TEXT)";
    /**
     * Opening the database while the helper is constructed makes SQLiteOpenHelper create the file
     * and run onCreate right away if the table does not exist yet.
     */
    SQLiteDatabase wishdb = getWritableDatabase();



    public SearchHistoryDbHelper(Context context) {
        super(context, "ZipInDB", null, 1);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS lastSearchHistory");
        db.execSQL("DROP TABLE IF EXISTS lastSearchHistory");
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(createTableSql);
    }


    public int getCount2() {
        // get total rows ;
        String countQuery = "SELECT  * FROM lastSearchHistory";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        return cursor.getCount();
    }

    public void addSearch(String name) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);


        // insert row
        db.insert("lastSearchHistory", name, values);

        // After this close, the next getWritableDatabase call reopens the database.
        db.close();
    }

    public ArrayList<String> getSearchHistory(){


        ArrayList<String> arrayList =new ArrayList<String>();

        // There is no ORDER BY, so names come back in whatever order SQLite returns them, and
        // repeated searches appear once per insert because name has no unique constraint.
        String countQuery = "SELECT  * FROM lastSearchHistory";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);


        if (cursor.moveToFirst()) {

            do {

                arrayList.add(cursor.getString(cursor.getColumnIndex("name")));

            } while (cursor.moveToNext());

        }

        return arrayList;
    }




}
