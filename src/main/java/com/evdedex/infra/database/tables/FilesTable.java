/*
 * Describes the files table: its column names, the create SQL, a read projection, and an upgrade
 * that creates the table for databases older than version 4. The nested enum lists the stages a
 * file's load can be in.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FilesTable implements BaseTable {
    private static final String TAG = FilesTable.class.getSimpleName();
    public static final String FILES_TABLE = "files";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_SWIFT_PATH = "swiftPath";
    public static final String KEY_LOCAL_URL = "localUrl";
    public static final String KEY_LOAD_STATUS = "loadStatus";
    public static final String KEY_LOCAL_URL_UPDATE_TIMESTAMP = "localUrlTimestamp";
    public static final String KEY_FILE_TYPE = "fileType";
    public static final String KEY_RELATED_MESSAGE_ROW_ID = "relatedMessageRowID";
    public static final String KEY_ID_AS_VALUE = "file_row_id";

    @Override
    public String getCreateSQL() {
        // relatedMessageRowID defaults to -1 when a row is inserted without it; localUrlTimestamp
        // gets integer affinity from its "big int" type.
        return "create table " + FILES_TABLE + "("
                        + KEY_ID + " integer primary key autoincrement,"
                        + KEY_PREVIEW + " text,"
                        + KEY_SWIFT_PATH + " text,"
                        + KEY_FILE_TYPE + " text,"
                        + KEY_LOCAL_URL + " text,"
                        + KEY_LOAD_STATUS + " integer,"
                        + KEY_LOCAL_URL_UPDATE_TIMESTAMP + " big int,"
                        + KEY_RELATED_MESSAGE_ROW_ID + " integer default -1"
                        + ");";
    }

    /**
     * Builds a new array on each call with six columns; loadStatus and localUrlTimestamp are not
     * part of it.
     */
    public static String[] getProjection() {
        return new String[]{
                FilesTable.KEY_ID,
                FilesTable.KEY_PREVIEW,
                FilesTable.KEY_SWIFT_PATH,
                FilesTable.KEY_FILE_TYPE,
                FilesTable.KEY_LOCAL_URL,
                FilesTable.KEY_RELATED_MESSAGE_ROW_ID};
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database stored at version 1, 2 or 3 gets the table here; one at 4 or above already
        // has it, so nothing runs.
        if (oldVersion < 4) {
            db.execSQL(getCreateSQL());
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    public enum LoadStatus {
        NOT_STARTED,
        PROCESSING,
        REQUESTING_URL,
        UPLOADING,
        DOWNLOADING,
        COMPLETED,
        FAILED,
        PREVIEW_ERROR

    }
}
