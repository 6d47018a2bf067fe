package domain.jurisdiction;

import android.support.annotation.NonNull;

import domain.userState.UserState;

import util.Utils;

/**
 * A utility class to verify the jurisdiction the user is in.
 */
public class JurisdictionVerifier {

    private UserState mUserState;

    public JurisdictionVerifier(@NonNull final UserState userState) {
        // A null user state fails here rather than on the first check.
        mUserState = Utils.checkNotNull(userState);
    }

    /**
     * @return {@code true} if the {@link UserState#getJurisdiction()} is Italy
     */
    public boolean isItaly() {
        // Matching is by substring after lowercasing, so values such as "Italy" count as a match;
        // a null jurisdiction throws.
        return mUserState.getJurisdiction().toLowerCase().contains(JurisdictionIdentifier.ITALY);
    }

    /**
     * @return {@code true} if the {@link UserState#getJurisdiction()} is Spain
     */
    public boolean isSpain() {
        return mUserState.getJurisdiction().toLowerCase().contains(JurisdictionIdentifier.SPAIN);
    }

    /**
     * @return {@code true} if the {@link UserState#getJurisdiction()} is Denmark
     */
    public boolean isDenmark() {
        // The literal matches the private DENMARK constant in JurisdictionIdentifier, which this
        // class cannot reference.
        return mUserState.getJurisdiction().toLowerCase().contains("denmark");
    }

    /**
     * @return {@code true} if the {@link UserState#getJurisdiction()} is Romania
     */
    public boolean isRomania() {
        return mUserState.getJurisdiction().toLowerCase().contains(JurisdictionIdentifier.ROMANIA);
    }

    /**
     * @return {@code true} if the {@link UserState#getJurisdiction()} is Sweden
     */
    public boolean isSweden() {
        return mUserState.getJurisdiction().toLowerCase().contains(JurisdictionIdentifier.SWEDEN);
    }

}
