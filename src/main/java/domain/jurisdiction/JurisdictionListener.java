/*
 * Receives the old and new jurisdiction when a change is reported.
 */
package domain.jurisdiction;

public interface JurisdictionListener {
    void onJurisdictionChange(String oldJurisdiction, String newJurisdiction);
}
