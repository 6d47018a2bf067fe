/*
 * Describes the messages table: column names, the create SQL, the column list used for reads, and
 * an upgrade step for databases older than version 3. That upgrade renames the table aside,
 * creates the current schema, copies rows across, drops the old copy and logs how long it took.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.log.LPMobileLog;

public class MessagesTable implements BaseTable {
    private static final String TAG = MessagesTable.class.getSimpleName();

    public static final String MESSAGES_TABLE = "messages";
    public static final String KEY_CONVERSATION_ID = "convID";
    public static final String KEY_SERVER_SEQUENCE = "serverSequence";
    public static final String KEY_TEXT = "text";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_MESSAGE_TYPE = "type";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ORIGINATOR_ID = "originatorId";
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_ENCRYPTION_VERSION = "encryptVer";
    public static final String KEY_TIMESTAMP = "timeStamp";
    public static final String ENCRYPTION_VERSION_CURSOR_AS_VALUE = "message_encryptVer";

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getCreateSQL() {
        // eventId is UNIQUE, so a second row with the same eventId fails to insert; text, content
        // type, type, status, timestamp and encryption version are all required.
        return "create table " + MESSAGES_TABLE    + "("
                + KEY_ID                            + " integer primary key autoincrement,"
                + KEY_EVENT_ID                      + " text UNIQUE,"
                + KEY_SERVER_SEQUENCE               + " integer,"
                + KEY_CONVERSATION_ID               + " text,"
                + KEY_TEXT                          + " text not null,"
                + KEY_CONTENT_TYPE                  + " text not null,"
                + KEY_MESSAGE_TYPE                  + " integer not null,"
                + KEY_STATUS                        + " integer not null,"
                + KEY_ORIGINATOR_ID                 + " text,"
                + KEY_TIMESTAMP                     + " big int not null,"
                + KEY_ENCRYPTION_VERSION            + " integer not null"
                + ");";
    }

    /**
     * Returns a new array with all eleven columns, starting with _id, on each call.
     */
    public static String[] getProjection() {

        return new String[]{
                KEY_ID,
                KEY_SERVER_SEQUENCE,
                KEY_CONVERSATION_ID,
                KEY_TEXT,
                KEY_CONTENT_TYPE,
                KEY_MESSAGE_TYPE,
                KEY_STATUS,
                KEY_EVENT_ID,
                KEY_ORIGINATOR_ID,
                KEY_TIMESTAMP,
                KEY_ENCRYPTION_VERSION
        };
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the stored version is 1 or 2; databases already at 3 or above keep their
        // messages table untouched.
        if (oldVersion < 3) {
            // Start time for the elapsed-milliseconds figure logged once the rebuild ends.
            long startUpgradeMSGTableTS = System.currentTimeMillis();

            String createMessageTempTable =
                    "ALTER TABLE " + MESSAGES_TABLE + " RENAME TO " + MESSAGES_TABLE + "Old";

            // Renaming first frees the name so the create below can make the new table under it.
            db.execSQL(createMessageTempTable);
            db.execSQL(getCreateSQL());

            // The old _id, cast to text, becomes each row's eventId, while _id is reassigned by
            // autoincrement; an old row with _id 7 gets eventId "7". Every not null column in the
            // new schema must hold a value in each old row for the copy to succeed.
            String moveMessageDataToNewTableQuery =
                    "insert into " +
                            MESSAGES_TABLE +
                            " (" + KEY_EVENT_ID +
                            ", " + KEY_SERVER_SEQUENCE +
                            ", " + KEY_CONVERSATION_ID +
                            ", " + KEY_TEXT +
                            ", " + KEY_CONTENT_TYPE +
                            ", " + KEY_MESSAGE_TYPE +
                            ", " + KEY_STATUS +
                            ", " + KEY_ORIGINATOR_ID +
                            ", " + KEY_TIMESTAMP +
                            ", " + KEY_ENCRYPTION_VERSION +
                            ") " +
                            "select " +
                            "cast" + "(" + KEY_ID + " as text)" + " , " +
                            KEY_SERVER_SEQUENCE +
                            ", " + KEY_CONVERSATION_ID +
                            ", " + KEY_TEXT +
                            ", " + KEY_CONTENT_TYPE +
                            ", " + KEY_MESSAGE_TYPE +
                            ", " + KEY_STATUS +
                            ", " + KEY_ORIGINATOR_ID +
                            ", " + KEY_TIMESTAMP +
                            ", " + KEY_ENCRYPTION_VERSION +
                            " from " + MESSAGES_TABLE + "Old";

            db.execSQL(moveMessageDataToNewTableQuery);

            // Removed only after the copy, so the old rows stay available until they have been
            // moved.
            db.execSQL("DROP TABLE " + MESSAGES_TABLE + "Old");

            LPMobileLog.d(TAG, "Finished upgrading Messages table total time = " + (System.currentTimeMillis() - startUpgradeMSGTableTS));
        }
    }
}
