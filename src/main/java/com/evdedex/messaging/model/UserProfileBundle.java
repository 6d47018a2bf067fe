package com.evdedex.messaging.model;

/**
 * The consumer's profile as the host hands it to sendUserProfile.
 */
public class UserProfileBundle {
}
