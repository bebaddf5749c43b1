package com.google.android.gms.d;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a parcel type of Google Play services' ads library, a library not served here: age
 * carries it as the ad size. It holds no values of its own; it writes a version int so that its
 * field is never empty (an empty field reads back as null).
 */
public class xz extends EmptyParcelable {
    public static final Parcelable.Creator<xz> CREATOR = new Parcelable.Creator<xz>() {
        @Override
        public xz createFromParcel(Parcel parcel) {
            parcel.readInt();
            return new xz();
        }

        @Override
        public xz[] newArray(int size) {
            return new xz[size];
        }
    };
}
