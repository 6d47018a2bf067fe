/*
 * Holds one user's login status, account id, ssoid, jurisdiction and username as mutable fields
 * with plain getters and setters. Only the jurisdiction setter alters its input: it replaces an
 * empty string with "international".
 */
package domain.userState;

public class UserState {

    private boolean mIsLoggedIn;
    private long mAccountId;
    private String mSsoid;
    private String mJurisdiction;
    private String mUsername;

    /**
     * Leaves every field at its Java default: not logged in, account id 0, and null strings,
     * including jurisdiction.
     */
    public UserState() {
    }

    public UserState(boolean loggedIn, long accountId, String ssoid, String jurisdiction, String username) {
        mIsLoggedIn = loggedIn;
        mAccountId = accountId;
        mSsoid = ssoid;
        // Goes through the setter, so an empty jurisdiction passed here is also stored as
        // "international". A null one throws from isEmpty().
        setJurisdiction(jurisdiction);
        mUsername = username;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public String getSsoid() {
        return mSsoid;
    }

    public String getJurisdiction() {
        return mJurisdiction;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setLoggedIn(boolean loggedIn) {
        mIsLoggedIn = loggedIn;
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public void setSsoid(String ssoid) {
        mSsoid = ssoid;
    }

    // This takes care of default jurisdiction setting.
    // If jurisdiction is an empty string it will be set to the international one,
    // so the jurisdiction field is always populated.
    public void setJurisdiction(String jurisdiction) {
        if (jurisdiction.isEmpty()) {
            mJurisdiction = "international";
        } else {
            mJurisdiction = jurisdiction;
        }
    }

    public void setUsername(String username) {
        mUsername = username;
    }

}
