package com.google.android.gms.d;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a parcel type of Google Play services' ads library, a library not served here: age
 * carries it as the ad request. It holds no values of its own; it writes a version int so that its
 * field is never empty (an empty field reads back as null).
 */
public class xu extends EmptyParcelable {
    public static final Parcelable.Creator<xu> CREATOR = new Parcelable.Creator<xu>() {
        @Override
        public xu createFromParcel(Parcel parcel) {
            parcel.readInt();
            return new xu();
        }

        @Override
        public xu[] newArray(int size) {
            return new xu[size];
        }
    };
}
