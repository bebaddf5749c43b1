package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

/**
 * Stand-in for the safe-parcel base class of Google Play services, a library not served here.
 * Subclasses write their own fields (with c_2) in writeToParcel.
 */
public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
