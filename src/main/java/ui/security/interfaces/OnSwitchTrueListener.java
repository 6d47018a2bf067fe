/*
 * Callback that reports a security method and whether it is now enabled. Three string constants
 * name the fingerprint, pattern and PIN methods, and SecurityMethods is a source-only annotation.
 */
package ui.security.interfaces;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OnSwitchTrueListener {

    String SECURITY_METHOD_FINGERPRINT = "FINGERPRINT";
    String SECURITY_METHOD_PATTERN = "PATTERN";
    String SECURITY_METHOD_PIN = "PIN";
    void onSwitchChanged(String securityMethod, boolean enabled);

    @Retention(RetentionPolicy.SOURCE)
    @interface SecurityMethods {}
}
