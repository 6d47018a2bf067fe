package ui.auth.interfaces;

//This interface specifies behaviour on authorization failure
public interface OnSecurityFailedListener {
    /**
     * Called with the calling context string when a login method fails.
     */
    public void onLoginMethodFailed(String context);
}
