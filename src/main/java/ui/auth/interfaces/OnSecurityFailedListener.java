package ui.auth.interfaces;

//This interface specifies behaviour on authorization failure
public interface OnSecurityFailedListener {
    /**
     * Called with the method's name when a login method fails.
     */
    public void onLoginMethodFailed(String method);
}
