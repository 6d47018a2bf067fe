/*
 * Decides which login methods the setup screen may offer, based on the user's jurisdiction, and
 * carries that decision between screens as a Parcelable. createInstance picks one of four fixed
 * flag combinations. SetupActivity reads the three flags through the getters to hide buttons.
 */
package ui.auth.domain;

import android.os.Parcel;
import android.os.Parcelable;

import domain.jurisdiction.JurisdictionVerifier;

public class LoginMethods implements Parcelable {

    /**
     * The flags are set only in the constructors; no method in this class changes them afterwards.
     */
    boolean fingerprintVisible;
    boolean pinVisible;
    boolean patternVisible;

    private LoginMethods(boolean fingerprintVisible,
                         boolean pinVisible,
                         boolean patternVisible) {
        this.fingerprintVisible = fingerprintVisible;
        this.pinVisible = pinVisible;
        this.patternVisible = patternVisible;
    }

    private LoginMethods() {
        this.fingerprintVisible = true;
        this.pinVisible = true;
        this.patternVisible = true;
    }

    /**
     * Checks run in order and the first match wins. Spain hides all methods, Denmark allows PIN
     * only, and Italy, Romania and Sweden allow fingerprint and PIN. Any other jurisdiction gets
     * all three through the no-argument constructor. A null verifier throws NullPointerException
     * on the first check.
     */
    public static LoginMethods createInstance(JurisdictionVerifier jurisdictionVerifier) {

        if (jurisdictionVerifier.isSpain()) {
            return new LoginMethods(false, false, false);
        }

        if (jurisdictionVerifier.isDenmark()) {
            return new LoginMethods(false, true, false);
        }

        if (jurisdictionVerifier.isItaly()
                || jurisdictionVerifier.isRomania()
                || jurisdictionVerifier.isSweden()) {
            return new LoginMethods(true, true, false);
        }

        return new LoginMethods();
    }

    public boolean isFingerprintVisible() {
        return fingerprintVisible;
    }

    public boolean isPatternVisible() {
        return patternVisible;
    }

    public boolean isPinVisible() {
        return pinVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as one byte, 1 for true and 0 for false, in the order fingerprint,
        // pin, pattern. The Parcel constructor must read them in that same order, or the flags
        // would swap.
        dest.writeByte(this.fingerprintVisible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinVisible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.patternVisible ? (byte) 1 : (byte) 0);
    }

    protected LoginMethods(Parcel in) {
        // Any nonzero byte reads back as true.
        this.fingerprintVisible = in.readByte() != 0;
        this.pinVisible = in.readByte() != 0;
        this.patternVisible = in.readByte() != 0;
    }

    public static final Creator<LoginMethods> CREATOR = new Creator<LoginMethods>() {
        @Override
        public LoginMethods createFromParcel(Parcel source) {
            return new LoginMethods(source);
        }

        @Override
        public LoginMethods[] newArray(int size) {
            return new LoginMethods[size];
        }
    };

}
