/*
 * Describes the conversations table: column names for callers, the create SQL, and an upgrade step
 * that rebuilds the table. The rebuild renames the current table aside, creates the new one from
 * getCreateSQL, copies fourteen named columns across, and drops the renamed copy. Both fresh
 * creation and the rebuild use the same create SQL, so the two always produce the same schema.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ConversationsTable implements BaseTable {
    private static final String TAG = ConversationsTable.class.getSimpleName();

    public static final String CONVERSATION_TABLE = "conversations";
    public static final String KEY_CONVERSATION_ID = "conversationId";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_ASSIGNED_AGENT_ID = "assignedAgentId";
    public static final String KEY_TARGET_ID = "targetId";
    public static final String KEY_CLOSE_TIME = "close_time";
    public static final String KEY_CLOSE_REASON = "close_reason";
    public static final String KEY_STATE = "state";
    public static final String KEY_UNREAD_MESSAGES = "unread_msg";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_LAST_SERVER_SEQUENCE = "last_server_sequence";
    public static final String KEY_SHOWED_CSAT = "showed_csat";
    public static final String KEY_TTR_TYPE = "ttr_type";
    public static final String KEY_UPDATE_IN_PROGRESS_SEMAPHORE = "updating_in_progress_semaphore";

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getCreateSQL() {
        // The table-level UNIQUE clause asks SQLite to ignore, rather than fail, an insert that
        // repeats a conversationId. Rows inserted without unread_msg, last_server_sequence,
        // showed_csat, close_time or close_reason get -1. By SQLite's affinity rules "big int"
        // columns get integer affinity, while "long" contains no recognised keyword and gets
        // numeric affinity.
        return "create table " + CONVERSATION_TABLE     + "("
                        + KEY_ID                        + " integer primary key autoincrement," +
                        KEY_CONVERSATION_ID             + " text unique," +
                        KEY_BRAND_ID                    + " text,"+
                        KEY_TARGET_ID                   + " text,"+
                        KEY_ASSIGNED_AGENT_ID           + " text," +
                        KEY_UNREAD_MESSAGES             + " integer default -1,"+
                        KEY_START_TIME                  + " big int not null,"+
                        KEY_REQUEST_ID                  + " big int,"+
                        KEY_TTR_TYPE                    + " integer,"+
                        KEY_LAST_SERVER_SEQUENCE        + " integer default -1," +
                        KEY_SHOWED_CSAT                 + " long default -1," +
                        KEY_CLOSE_TIME                  + " long default -1," +
                        KEY_CLOSE_REASON                + " integer default -1," +
                        KEY_STATE                       + " integer," +
                        KEY_UPDATE_IN_PROGRESS_SEMAPHORE + " integer," +
                        " UNIQUE ( " + KEY_CONVERSATION_ID +") ON CONFLICT IGNORE" +
                        ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any stored version from 1 to 4; upgrading from 4 to 5 rebuilds the table, while
        // a database already at 5 skips it.
        if (oldVersion <= 4) {
            String createConversationTempTable =
                    "ALTER TABLE " + CONVERSATION_TABLE + " RENAME TO " + CONVERSATION_TABLE + "Old";
            // The rename frees the name so the create below can make the new table under it.
            db.execSQL(createConversationTempTable);
            db.execSQL(getCreateSQL());

            // Requires the old table to already have every one of the fourteen listed columns. _id
            // is left out, so copied rows get new autoincrement ids in the order they are
            // selected.
            String moveConversationDataToNewTableQuery =
                    "insert into " +
                            CONVERSATION_TABLE +
                            " (" + KEY_CONVERSATION_ID +
                            ", " + KEY_BRAND_ID +
                            ", " + KEY_TARGET_ID +
                            ", " + KEY_ASSIGNED_AGENT_ID +
                            ", " + KEY_UNREAD_MESSAGES +
                            ", " + KEY_START_TIME +
                            ", " + KEY_REQUEST_ID +
                            ", " + KEY_TTR_TYPE +
                            ", " + KEY_LAST_SERVER_SEQUENCE +
                            ", " + KEY_SHOWED_CSAT +
                            ", " + KEY_CLOSE_TIME +
                            ", " + KEY_CLOSE_REASON +
                            ", " + KEY_STATE +
                            ", " + KEY_UPDATE_IN_PROGRESS_SEMAPHORE +
                            ") " +
                            "select " + KEY_CONVERSATION_ID +
                            ", " + KEY_BRAND_ID +
                            ", " + KEY_TARGET_ID +
                            ", " + KEY_ASSIGNED_AGENT_ID +
                            ", " + KEY_UNREAD_MESSAGES +
                            ", " + KEY_START_TIME +
                            ", " + KEY_REQUEST_ID +
                            ", " + KEY_TTR_TYPE +
                            ", " + KEY_LAST_SERVER_SEQUENCE +
                            ", " + KEY_SHOWED_CSAT +
                            ", " + KEY_CLOSE_TIME +
                            ", " + KEY_CLOSE_REASON +
                            ", " + KEY_STATE +
                            ", " + KEY_UPDATE_IN_PROGRESS_SEMAPHORE +
                            " from " + CONVERSATION_TABLE + "Old";

            // Under the ignore clause, a copied row whose conversationId is already present is
            // skipped instead of stopping the upgrade.
            db.execSQL(moveConversationDataToNewTableQuery);
            // Dropped only after the copy, so the old rows stay available until they have been
            // moved.
            db.execSQL("DROP TABLE " + CONVERSATION_TABLE + "Old");
        }
    }
}
