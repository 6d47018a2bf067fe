package ui.auth.interfaces;

public interface OnSecurityCompletedListener {
    /**
     * Called when a login method succeeds; carries the calling context string and an id.
     */
    public void onLoginMethodCompleted(final String context, final String id);
}
