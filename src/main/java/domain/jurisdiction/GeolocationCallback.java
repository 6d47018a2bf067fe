/*
 * Notified when a saved jurisdiction differs from the previous one.
 */
package domain.jurisdiction;

public interface GeolocationCallback {
    void onGeolocationChanged();
}
