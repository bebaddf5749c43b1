package com.google.android.gms.d;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a parcel type of Google Play services' ads library, a library not served here: age
 * carries it as the ad slot. It holds no values of its own; it writes a version int so that its
 * field is never empty (an empty field reads back as null).
 */
public class aka extends EmptyParcelable {
    public static final Parcelable.Creator<aka> CREATOR = new Parcelable.Creator<aka>() {
        @Override
        public aka createFromParcel(Parcel parcel) {
            parcel.readInt();
            return new aka();
        }

        @Override
        public aka[] newArray(int size) {
            return new aka[size];
        }
    };
}
