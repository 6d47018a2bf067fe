package com.evdedex.messaging.model;

import com.evdedex.api.response.model.UserProfile;

/**
 * A profile as the users table keeps it: the service's profile with its brand and whose it is.
 */
public class MessagingUserProfile extends UserProfile {

    /**
     * Stored by ordinal in the users table, so new constants go at the end.
     */
    public enum UserType {
        CONSUMER, AGENT
    }

    private final UserType mUserType;
    private String mBrandId;

    public MessagingUserProfile(String firstName, String lastName, String phoneNumber, String userId, UserType userType) {
        super(firstName, lastName, phoneNumber);
        // The brand id stays null until setBrandID is called.
        mUserId = userId;
        mUserType = userType;
    }

    public UserType getUserType() {
        return mUserType;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public void setBrandID(String brandId) {
        mBrandId = brandId;
    }
}
