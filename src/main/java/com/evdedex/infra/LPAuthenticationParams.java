package com.evdedex.infra;

/**
 * How the consumer authenticates: the auth key (token) handed to the chat service.
 */
public class LPAuthenticationParams {

    private String mAuthKey;

    /**
     * Returns this so calls can chain; the key is null until set.
     */
    public LPAuthenticationParams setAuthKey(String authKey) {
        mAuthKey = authKey;
        return this;
    }

    public String getAuthKey() {
        return mAuthKey;
    }
}
