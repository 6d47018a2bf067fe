/*
 * Converts a user profile between fields and the service's JSON. One constructor takes values from
 * the host, the other reads a JSON reply, and addToJson writes the editable fields into a request
 * body.
 */
package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile as the user-profile service sends and takes it.
 */
public class UserProfile {

    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String USER_ID = "userId";

    protected String mFirstName;
    protected String mLastName;
    protected String mPhoneNumber;
    protected String mUserId;

    public UserProfile(String firstName, String lastName, String phoneNumber) {
        mFirstName = firstName;
        mLastName = lastName;
        mPhoneNumber = phoneNumber;
    }

    /**
     * optString gives "" for a missing key, so these fields are never null here. The other
     * constructor leaves the user id null.
     */
    public UserProfile(JSONObject json) {
        mFirstName = json.optString(FIRST_NAME);
        mLastName = json.optString(LAST_NAME);
        mPhoneNumber = json.optString(PHONE_NUMBER);
        mUserId = json.optString(USER_ID);
    }

    /**
     * The user id is not written. A null field drops its key, because org.json's put with a null
     * value removes the mapping.
     */
    public void addToJson(JSONObject json) throws JSONException {
        json.put(FIRST_NAME, mFirstName);
        json.put(LAST_NAME, mLastName);
        json.put(PHONE_NUMBER, mPhoneNumber);
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getUserId() {
        return mUserId;
    }
}
