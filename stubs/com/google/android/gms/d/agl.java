package com.google.android.gms.d;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a parcel type of Google Play services' ads library, a library not served here: age
 * carries it as the location. It holds no values of its own; it writes a version int so that its
 * field is never empty (an empty field reads back as null).
 */
public class agl extends EmptyParcelable {
    public static final Parcelable.Creator<agl> CREATOR = new Parcelable.Creator<agl>() {
        @Override
        public agl createFromParcel(Parcel parcel) {
            parcel.readInt();
            return new agl();
        }

        @Override
        public agl[] newArray(int size) {
            return new agl[size];
        }
    };
}
