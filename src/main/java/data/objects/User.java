/*
 * A plain mutable holder with one getter and one setter per field and no checks. A new User reads
 * as logged out, with account id 0 and null strings, until the setters run.
 */
package data.objects;

/**
 * The user state last reported by the web page through the GAW bridge.
 */
public class User {

    private boolean loggedIn;
    /**
     * A primitive long, so "no account" can only show as 0, never as null.
     */
    private long accountId;
    private String sessionToken;
    private String jurisdiction;
    private String username;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }

    public void setJurisdiction(String jurisdiction) {
        this.jurisdiction = jurisdiction;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
