/*
 * Keeps the files rows that belong to message rows, and wraps each read or write in a
 * DataBaseCommand that runs against the SQLiteDatabase. addFile inserts a row in PROCESSING with
 * its local path and a timestamp, and later calls move that row along by row id through
 * updateStatus, updateRelativePath and updateLocalPath, which all go through the private update
 * helper. updateStatus and updateRelativePath execute at once; the other public methods return a
 * command the caller must execute. removeOlderImages sorts by the local-path timestamp so that
 * only the newest images stay on the device.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.BaseTable;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.messaging.background.filesharing.FileSharingType;

import java.io.File;

/**
 * The files rows: a file's path on the file host, its download status and where it was saved.
 */
public class AmsFiles {

    /** How many of a consumer's images stay saved on the device; older ones are removed. */
    public static final int MAX_STORED_IMAGES = 20;

    /**
     * A file a message carries, saved at localPath; it waits to be uploaded (PROCESSING).
     */
    public DataBaseCommand<Long> addFile(final long messageRowId, final FileSharingType fileType, final String localPath, final String preview) {
        // SQLiteDatabase.insert gives the new row id, or -1 when the insert fails, and that is the
        // command's result.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(FilesTable.KEY_RELATED_MESSAGE_ROW_ID, messageRowId);
                // The type is stored by enum name and read back with valueOf, so renaming a
                // FileSharingType constant breaks rows already stored.
                values.put(FilesTable.KEY_FILE_TYPE, fileType.name());
                values.put(FilesTable.KEY_LOCAL_URL, localPath);
                values.put(FilesTable.KEY_PREVIEW, preview);
                // The status is stored by ordinal, so LoadStatus constants must keep their order.
                values.put(FilesTable.KEY_LOAD_STATUS, FilesTable.LoadStatus.PROCESSING.ordinal());
                // This timestamp orders rows in removeOlderImages, where a newer local path keeps
                // a file longer.
                values.put(FilesTable.KEY_LOCAL_URL_UPDATE_TIMESTAMP, System.currentTimeMillis());
                return db.insert(FilesTable.FILES_TABLE, null, values);
            }
        });
    }

    /**
     * The file of the message row, or null.
     */
    public DataBaseCommand<FileMessage> getFileByMessageRowId(final long messageRowId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<FileMessage>() {
            @Override
            public FileMessage query(SQLiteDatabase db) {
                Cursor cursor = db.query(FilesTable.FILES_TABLE, FilesTable.getProjection(), FilesTable.KEY_RELATED_MESSAGE_ROW_ID + "=?",
                        new String[]{String.valueOf(messageRowId)}, null, null, null);
                try {
                    // If several files rows point at the same message row, only the first row the
                    // cursor returns is used.
                    return cursor.moveToFirst() ? new FileMessage(cursor.getLong(0), FileSharingType.valueOf(cursor.getString(3)),
                            cursor.getString(1), cursor.getString(4)) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Deletes from the device the consumer's images in the target's conversations but the newest
     * MAX_STORED_IMAGES, and forgets their local paths; it gives how many were removed.
     */
    public DataBaseCommand<Integer> removeOlderImages(final String targetId, final String consumerId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                // Selects images that still have a local path, whose message comes from the
                // consumer, in the target's pending conversation id or in any conversation of the
                // target, newest first with ties broken by row id. In SQLite, LIMIT -1 OFFSET ?
                // means no limit after skipping that many rows, so with 23 matching images the
                // first 20 are skipped and the 3 oldest are returned.
                Cursor cursor = db.rawQuery("SELECT f." + BaseTable.KEY_ID + ", f." + FilesTable.KEY_LOCAL_URL + " FROM " + FilesTable.FILES_TABLE
                        + " f JOIN " + MessagesTable.MESSAGES_TABLE + " m ON m." + BaseTable.KEY_ID + "=f." + FilesTable.KEY_RELATED_MESSAGE_ROW_ID
                        + " WHERE f." + FilesTable.KEY_FILE_TYPE + "=? AND f." + FilesTable.KEY_LOCAL_URL + " IS NOT NULL AND m."
                        + MessagesTable.KEY_ORIGINATOR_ID + "=? AND (m." + MessagesTable.KEY_CONVERSATION_ID + "=? OR m."
                        + MessagesTable.KEY_CONVERSATION_ID + " IN (SELECT " + ConversationsTable.KEY_CONVERSATION_ID + " FROM "
                        + ConversationsTable.CONVERSATION_TABLE + " WHERE " + ConversationsTable.KEY_TARGET_ID + "=?)) ORDER BY f."
                        + FilesTable.KEY_LOCAL_URL_UPDATE_TIMESTAMP + " DESC, f." + BaseTable.KEY_ID + " DESC LIMIT -1 OFFSET ?",
                        new String[]{FileSharingType.IMAGE.name(), consumerId, AmsMessages.getPendingConversationId(targetId), targetId,
                                String.valueOf(MAX_STORED_IMAGES)});
                int removed = 0;
                try {
                    while (cursor.moveToNext()) {
                        // The file on disk is deleted before its path is nulled, and a null path
                        // keeps the row out of the IS NOT NULL filter on later runs.
                        new File(cursor.getString(1)).delete();
                        ContentValues values = new ContentValues();
                        values.putNull(FilesTable.KEY_LOCAL_URL);
                        db.update(FilesTable.FILES_TABLE, values, BaseTable.KEY_ID + "=?", new String[]{cursor.getString(0)});
                        removed++;
                    }
                } finally {
                    cursor.close();
                }
                // The count is the number of rows whose path was cleared. The boolean that
                // File.delete returns is not checked.
                return removed;
            }
        });
    }

    /**
     * Stores the file's path on the file host and executes the write right away.
     */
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

    /**
     * Also refreshes the timestamp, which puts the file at the newest end for removeOlderImages.
     * The command is returned without being executed.
     */
    public DataBaseCommand<Void> updateLocalPath(long fileRowId, String localPath) {
        ContentValues values = new ContentValues();
        values.put(FilesTable.KEY_LOCAL_URL, localPath);
        values.put(FilesTable.KEY_LOCAL_URL_UPDATE_TIMESTAMP, System.currentTimeMillis());
        return update(fileRowId, values);
    }

    /**
     * Matches on BaseTable.KEY_ID, so an unknown row id updates no rows and raises no error.
     */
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
