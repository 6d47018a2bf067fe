/*
 * Contract each table definition fulfils so the database helper can name, create and upgrade it.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public interface BaseTable {
    String KEY_ID = "_id";

    String getName();

    String getCreateSQL();

    void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
