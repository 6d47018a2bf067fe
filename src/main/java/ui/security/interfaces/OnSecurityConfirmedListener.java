/*
 * Callback that receives a confirmed authentication method and its identifier, both as strings.
 */
package ui.security.interfaces;

public interface OnSecurityConfirmedListener {

    public void onLoginMethodConfirmed(String authenticationMethod, String authenticationIdentifier);
}
