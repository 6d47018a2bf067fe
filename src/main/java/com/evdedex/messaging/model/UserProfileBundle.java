/*
 * An immutable holder of the consumer's first name, last name and phone number, all set once by
 * the constructor and only read after that.
 */
package com.evdedex.messaging.model;

/**
 * The consumer's profile as the host hands it to sendUserProfile.
 */
public class UserProfileBundle {

    private final String mFirstName;
    private final String mLastName;
    private final String mPhoneNumber;

    public UserProfileBundle(String firstName, String lastName, String phoneNumber) {
        mFirstName = firstName;
        mLastName = lastName;
        mPhoneNumber = phoneNumber;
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
}
