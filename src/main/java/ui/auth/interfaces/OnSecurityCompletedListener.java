package ui.auth.interfaces;

public interface OnSecurityCompletedListener {
    /**
     * Called when a login method succeeds; carries the method's name and the credential entered.
     */
    public void onLoginMethodCompleted(final String method, final String credential);
}
