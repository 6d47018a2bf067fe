/*
 * Wraps a query so it runs on DataBaseExecutor's thread against the writable database from
 * DatabaseManager. The result then goes to an optional callback on that same thread. Build it with
 * the query, optionally chain setPostQueryOnBackground, then call execute; queued commands run in
 * submission order.
 */
package com.evdedex.infra.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * A database query run on the DataBaseExecutor thread; its result goes to the callback set with
 * setPostQueryOnBackground, on that same thread.
 */
public class DataBaseCommand<T> {

    public interface QueryCommand<T> {
        T query(SQLiteDatabase db);
    }

    public interface QueryCallback<T> {
        void onResult(T data);
    }

    private final QueryCommand<T> mQueryCommand;
    private QueryCallback<T> mPostQueryOnBackground;

    public DataBaseCommand(QueryCommand<T> queryCommand) {
        mQueryCommand = queryCommand;
    }

    public DataBaseCommand<T> setPostQueryOnBackground(QueryCallback<T> callback) {
        mPostQueryOnBackground = callback;
        return this;
    }

    public void execute() {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T result = mQueryCommand.query(DatabaseManager.getInstance().getDBHelper().getWritableDatabase());
                // Without a callback the result is dropped. If query throws, the callback is not
                // called.
                if (mPostQueryOnBackground != null) {
                    mPostQueryOnBackground.onResult(result);
                }
            }
        });
    }
}
