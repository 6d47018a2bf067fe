/*
 * Describes the users table: column names, the create SQL and a column list for reads. Its upgrade
 * step is empty, so the schema below applies only to databases created from scratch.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class UsersTable implements BaseTable {
    private static final String TAG = UsersTable.class.getSimpleName();

    public static final String USERS_TABLE = "users";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_USER_TYPE = "userType";
    public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_ORIGINATOR_ID = "originatorId";
    public static final String KEY_ENCRYPTION_VERSION = "encryptVer";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PROFILE_IMAGE = "profileImage";
    public static final String KEY_COVER_IMAGE = "coverImage";
    public static final String ENCRYPTION_VERSION_CURSOR_AS_VALUE = "user_encryptVer";

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Nothing runs on a version change, so existing databases keep the users table they already
     * have.
     */
    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getCreateSQL() {
        // originatorId is unique and required, so a second insert for the same originatorId fails;
        // firstName, userType and encryptVer are also required.
        return "create table " + USERS_TABLE + "("
                        + KEY_ID + " integer primary key autoincrement,"
                        + KEY_ORIGINATOR_ID + " text unique not null,"
                        + KEY_BRAND_ID + " text,"
                        + KEY_DESCRIPTION + " text,"
                        + KEY_FIRST_NAME + " text not null,"
                        + KEY_LAST_NAME + " text,"
                        + KEY_NICKNAME + " text,"
                        + KEY_PHONE_NUMBER + " text,"
                        + KEY_USER_TYPE + " integer not null,"
                        + KEY_REQUEST_ID + " big int,"
                        + KEY_EMAIL + " text,"
                        + KEY_PROFILE_IMAGE + " text,"
                        + KEY_ENCRYPTION_VERSION + " integer not null,"
                        + KEY_COVER_IMAGE + " text"
                        + ");";
    }

    /**
     * Returns ten columns, without _id, originatorId, nickname or encryptVer; the trailing comma
     * is allowed in a Java array initializer and adds no element.
     */
    public static String[] getProjection() {
        return new String[]{
                KEY_BRAND_ID,
                KEY_DESCRIPTION,
                KEY_FIRST_NAME,
                KEY_LAST_NAME,
                KEY_PHONE_NUMBER,
                KEY_USER_TYPE,
                KEY_REQUEST_ID,
                KEY_EMAIL,
                KEY_PROFILE_IMAGE,
                KEY_COVER_IMAGE,
        };
    }
}
