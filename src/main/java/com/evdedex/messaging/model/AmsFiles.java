package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.BaseTable;
import com.evdedex.infra.database.tables.FilesTable;

/**
 * The files rows: a file's path on the file host, its download status and where it was saved.
 */
public class AmsFiles {

    public void updateRelativePath(long fileRowId, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(FilesTable.KEY_SWIFT_PATH, relativePath);
        update(fileRowId, values).execute();
    }

    public void updateStatus(long fileRowId, FilesTable.LoadStatus status) {
        ContentValues values = new ContentValues();
        values.put(FilesTable.KEY_LOAD_STATUS, status.ordinal());
        update(fileRowId, values).execute();
    }

    public DataBaseCommand<Void> updateLocalPath(long fileRowId, String localPath) {
        ContentValues values = new ContentValues();
        values.put(FilesTable.KEY_LOCAL_URL, localPath);
        values.put(FilesTable.KEY_LOCAL_URL_UPDATE_TIMESTAMP, System.currentTimeMillis());
        return update(fileRowId, values);
    }

    private DataBaseCommand<Void> update(final long fileRowId, final ContentValues values) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query(SQLiteDatabase db) {
                db.update(FilesTable.FILES_TABLE, values, BaseTable.KEY_ID + "=?", new String[]{String.valueOf(fileRowId)});
                return null;
            }
        });
    }
}
