/*
 * Describes the brand profile table's name, columns and create SQL. Its upgrade step is empty, so
 * this schema is set only when the database file is first created.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class BrandProfileTable implements BaseTable {
    private static final String TAG = BrandProfileTable.class.getSimpleName();
    public static final String BRAND_TABLE = "brandProfile";
    public static final String KEY_NAME = "name";
    public static final String KEY_BIO = "bio";
    public static final String KEY_SKILL = "skill";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_LOGO_IMAGE = "logoImage";
    public static final String KEY_COVER_IMAGE = "coverImage";
    public static final String KEY_IS_SAVED = "isSaved";

    @Override
    public String getName() {
        // Returns the class's simple name for log lines, not the SQL table name held in
        // BRAND_TABLE.
        return TAG;
    }

    /**
     * Nothing runs for any version change, so an existing database keeps whatever brand table it
     * already had.
     */
    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getCreateSQL() {
        // Rows need both name and brandId; isSaved is kept as an integer column, since SQLite has
        // no boolean type.
        return "create table " + BRAND_TABLE + "(" +
                        KEY_ID + " integer primary key autoincrement," +
                        KEY_BIO + " text," +
                        KEY_NAME + " text not null," +
                        KEY_BRAND_ID + " text not null," +
                        KEY_SKILL + " text," +
                        KEY_LOGO_IMAGE + " text," +
                        KEY_IS_SAVED + " integer," +
                        KEY_COVER_IMAGE + " text" +
                        ");";
    }
}
