/*
 * Checks the infra SDK's database under Robolectric once Infra is initialised. The first test
 * checks that the helper creates its tables in lp_infra_tables.db, and that clear deletes the file
 * and drops the singleton. The second checks that a DataBaseCommand runs its query off the main
 * thread and hands the result to its callback. Both tests end with clear, so each one opens a
 * fresh database.
 */
package com.evdedex.infra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evdedex.infra.Infra;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so DatabaseManager finds Infra initialised with a context.
        Infra.instance.init(context, new InfraInitData("1.0", null));
    }

    @Test
    public void createsItsTablesAndClearRemovesTheFile() {
        SQLiteDatabase db = DatabaseManager.getInstance().getDBHelper().getReadableDatabase();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table in the file, including the two that SQLite and Android
        // keep for themselves.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = ?", new String[]{"table"});
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.contains("messages"));
        assertEquals(5 + 2, tables.size()); // five SDK tables, android_metadata and sqlite_sequence
        assertTrue(context.getDatabasePath("lp_infra_tables.db").exists());

        DatabaseManager first = DatabaseManager.getInstance();
        first.clear();
        assertFalse(context.getDatabasePath("lp_infra_tables.db").exists());
        // After clear, getInstance builds a new manager rather than returning the cleared one.
        assertNotSame(first, DatabaseManager.getInstance());
    }

    @Test
    public void commandQueriesOffTheMainThreadAndDeliversTheResult() throws Exception {
        final List<Object> seen = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query(SQLiteDatabase db) {
                // Recorded from inside the query: false means it ran on a thread other than the
                // main one.
                seen.add(Looper.myLooper() == Looper.getMainLooper());
                return db.compileStatement("select count(*) from messages").simpleQueryForLong();
            }
        }).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long count) {
                // The count is stored before the latch is released, so the waiting test sees both
                // values.
                seen.add(count);
                done.countDown();
            }
        }).execute();

        // Fails after 5 s instead of hanging if the callback never comes.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(false, seen.get(0));
        // A fresh database holds no messages, so the count is 0.
        assertEquals(0L, seen.get(1));
        // Deletes the file so later tests start empty.
        DatabaseManager.getInstance().clear();
    }
}
