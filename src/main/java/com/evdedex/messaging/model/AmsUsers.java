/*
 * Holds two things: an in-memory map from brand id to consumer id, and access to the users table.
 * The map is guarded by the instance lock, so getConsumerId, setConsumerId and clear can be called
 * from any thread. updateUserProfile writes profiles and executes at once, while getUserProfile
 * returns a command that reads them back. The user type is stored as its ordinal and decoded with
 * values()[...], so the order of UserType ties stored rows to the enum. clear empties only the map
 * and leaves the users table as it is.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.UsersTable;
import com.evdedex.infra.utils.EncryptionVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The consumer's id per brand, as the service names it in the consumer's own events, and the
 * users' profiles (users table).
 */
public class AmsUsers {

    /**
     * Kept only in memory, keyed by brand id.
     */
    private final Map<String, String> mConsumerIds = new HashMap<>();

    /**
     * Gives null for a brand whose consumer id was never set or was cleared.
     */
    public synchronized String getConsumerId(String brandId) {
        return mConsumerIds.get(brandId);
    }

    public synchronized void setConsumerId(String brandId, String consumerId) {
        mConsumerIds.put(brandId, consumerId);
    }

    /**
     * Stores the profile under its user id, replacing an earlier one.
     */
    public void updateUserProfile(final MessagingUserProfile profile) {
        // With CONFLICT_REPLACE, a row that conflicts on a unique constraint is deleted and the
        // new one is inserted in its place.
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(UsersTable.KEY_ORIGINATOR_ID, profile.getUserId());
                values.put(UsersTable.KEY_BRAND_ID, profile.getBrandId());
                // A null first name is stored as an empty string; the other fields are stored as
                // given.
                values.put(UsersTable.KEY_FIRST_NAME, profile.getFirstName() == null ? "" : profile.getFirstName());
                values.put(UsersTable.KEY_LAST_NAME, profile.getLastName());
                values.put(UsersTable.KEY_PHONE_NUMBER, profile.getPhoneNumber());
                values.put(UsersTable.KEY_USER_TYPE, profile.getUserType().ordinal());
                // Every row written here is marked EncryptionVersion.NONE.
                values.put(UsersTable.KEY_ENCRYPTION_VERSION, EncryptionVersion.NONE.getValue());
                return db.insertWithOnConflict(UsersTable.USERS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }).execute();
    }

    /**
     * The stored profile of the user, or null.
     */
    public DataBaseCommand<MessagingUserProfile> getUserProfile(final String userId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<MessagingUserProfile>() {
            @Override
            public MessagingUserProfile query(SQLiteDatabase db) {
                Cursor cursor = db.query(UsersTable.USERS_TABLE, UsersTable.getProjection(), UsersTable.KEY_ORIGINATOR_ID + "=?",
                        new String[]{String.valueOf(userId)}, null, null, null);
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    // Columns are found by name, so the projection's order does not matter; the
                    // user type comes back by ordinal, the same way updateUserProfile stored it.
                    MessagingUserProfile profile = new MessagingUserProfile(cursor.getString(cursor.getColumnIndex(UsersTable.KEY_FIRST_NAME)),
                            cursor.getString(cursor.getColumnIndex(UsersTable.KEY_LAST_NAME)),
                            cursor.getString(cursor.getColumnIndex(UsersTable.KEY_PHONE_NUMBER)), userId,
                            MessagingUserProfile.UserType.values()[cursor.getInt(cursor.getColumnIndex(UsersTable.KEY_USER_TYPE))]);
                    // The brand id is set after construction because the constructor takes no
                    // brand.
                    profile.setBrandID(cursor.getString(cursor.getColumnIndex(UsersTable.KEY_BRAND_ID)));
                    return profile;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public synchronized void clear() {
        mConsumerIds.clear();
    }
}
