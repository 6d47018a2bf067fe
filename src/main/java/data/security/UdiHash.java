/*
 * Holds a udi and hash string pair that can be passed through a Parcel.
 */
package data.security;

import android.os.Parcel;
import android.os.Parcelable;

public class UdiHash implements Parcelable{

    public static final Parcelable.Creator<UdiHash> CREATOR = new Parcelable.Creator<UdiHash>() {
        @Override
        public UdiHash createFromParcel(Parcel in) {
            return new UdiHash(in);
        }

        @Override
        public UdiHash[] newArray(int size) {
            return new UdiHash[size];
        }
    };

    private String udi;
    private String hash;

    public UdiHash(String udi, String hash) {
        this.udi = udi;
        this.hash = hash;
    }

    public String getUdi() {
        return udi;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written udi first, then hash; the Parcel constructor reads them back in the
        // same order, so both must change together.
        dest.writeString(udi);
        dest.writeString(hash);
    }

    protected UdiHash(Parcel in) {
        udi = in.readString();
        hash = in.readString();
    }
}
