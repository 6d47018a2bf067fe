/*
 * Keeps one SQLite database for the library and the table definitions that shape it. A lazily
 * built singleton creates one object per table, adds each to a list, and then opens the database
 * at once, so the inner helper either runs every table's create SQL on a new file or hands the
 * stored and current versions to every table's upgrade step, both in list order. clear closes the
 * helper, deletes the file and drops the singleton so the next getInstance builds a fresh one.
 * shutDown waits on the database executor and closes the helper on success and on error alike.
 * Getters expose four of the five table objects; the files table is only registered.
 */
package com.evdedex.infra.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.database.tables.BaseTable;
import com.evdedex.infra.database.tables.BrandProfileTable;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.database.tables.UsersTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDown;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager implements ShutDown, Clearable {
    private static final String TAG = DatabaseManager.class.getSimpleName();

    private static final String DATABASE_NAME = "lp_infra_tables.db";
    /**
     * Opening a database stored with a lower number runs onUpgrade, where each table compares
     * oldVersion with its own threshold: conversations rebuild at 4 or below, files are created
     * below 4, messages rebuild below 3.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Set by getInstance and reset to null by clear.
     */
    private static DatabaseManager mInstance = null;


    private final MessagesTable mMessagesTable;
    private final ConversationsTable mConversationsTable;
    private final BrandProfileTable brandProfileTable;
    private final UsersTable mUsersTable;

    private final DatabaseHelper mDBHelper;
    /**
     * Order of registration is the order tables are created and upgraded in.
     */
    private List<BaseTable> tableList = new ArrayList<>();

    private DatabaseManager() {
        mDBHelper = new DatabaseHelper();
        mMessagesTable = new MessagesTable();
        mConversationsTable = new ConversationsTable();
        brandProfileTable = new BrandProfileTable();
        mUsersTable = new UsersTable();
        final FilesTable filesTable = new FilesTable();
        // Tables must be in the list before the database is opened below, because onCreate and
        // onUpgrade iterate it during that open.
        registerTable(mMessagesTable);
        registerTable(mConversationsTable);
        registerTable(brandProfileTable);
        registerTable(mUsersTable);
        registerTable(filesTable);

        // Forces the open now, so creation or upgrade happens inside construction rather than on
        // the first query.
        mDBHelper.getWritableDatabase();
    }

    /**
     * Checks for null again inside the lock so two threads that both saw null still build only one
     * instance.
     */
    public static DatabaseManager getInstance() {
        if (mInstance == null) {
            synchronized (DatabaseManager.class) {
                if (mInstance == null) {
                    mInstance = new DatabaseManager();
                }
            }
        }
        return mInstance;
    }

    DatabaseHelper getDBHelper() {
        return mDBHelper;
    }

    /**
     * A table only takes part if it is in the list when onCreate or onUpgrade runs, and the
     * constructor opens the database right after registering its five.
     */
    public void registerTable(@NonNull BaseTable table) {
        tableList.add(table);
    }

    class DatabaseHelper extends SQLiteOpenHelper {
        private final String TAG = DatabaseHelper.class.getSimpleName();

        DatabaseHelper() {
            // Needs Infra.instance to be set up first; the null factory makes the helper use
            // default cursors.
            super(Infra.instance.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

            LPMobileLog.i(TAG, "initializing db...");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when no database file exists yet, creating every registered table from
            // scratch.
            for (BaseTable table : tableList) {
                LPMobileLog.d(TAG, "Creating table " + table.getName());
                db.execSQL(table.getCreateSQL());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LPMobileLog.d(TAG, "Upgrading db. oldVersion = " + oldVersion + " newVersion = " + newVersion);
            // No table is created here directly; each table decides from oldVersion whether it has
            // work to do.
            for (BaseTable table : tableList) {
                LPMobileLog.d(TAG, "Upgrading table " + table.getName());
                table.onTableUpgrade(db, oldVersion, newVersion);
            }

        }
    }

    @Override
    public void clear() {
        LPMobileLog.d(TAG, "removing db");
        // The helper is closed before the file is deleted, and the singleton is dropped so later
        // calls do not reuse the closed helper.
        mDBHelper.close();
        Infra.instance.getApplicationContext().deleteDatabase(DATABASE_NAME);
        mInstance = null;
    }

    @Override
    public void shutDown() {
        // Both outcomes close the helper, so a failure while stopping the executor still releases
        // the database.
        DataBaseExecutor.killAll(new ICallback<Void, Exception>() {
            @Override
            public void onSuccess(Void aVoid) {
                mDBHelper.close();
                LPMobileLog.i(TAG, "closed db.");
            }

            @Override
            public void onError(Exception exception) {
                mDBHelper.close();
                LPMobileLog.i(TAG, "closed db.");
            }
        });
    }

    // Get table operations for finer API
    public MessagesTable getMessagesTable() {
        return mMessagesTable;
    }
    public ConversationsTable getConversationsTable() { return mConversationsTable; }
    public BrandProfileTable getBrandStructure() { return brandProfileTable; }
    public UsersTable getUsersStructure() { return mUsersTable; }
}
