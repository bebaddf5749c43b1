package com.google.android.gms.d;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b_2;
import com.google.android.gms.common.internal.safeparcel.c_2;

import java.util.ArrayList;

/**
 * Creator for age. The reader dispatches on each field's id, so the order of fields in the parcel
 * does not matter to it, but each id must map to the same field here as in a(age, Parcel, int).
 */
public class agf implements Parcelable.Creator {
    /**
     * Writes every field of age under a fixed id. Ids 22 to 24 are unused and would reach the
     * reader's default branch.
     */
    static void a(age parcelable, Parcel parcel, int flags) {
        // The value returned here must be passed to the closing call at the end, and every field
        // write must sit between the two.
        int start = c_2.a(parcel);
        // Id 1 carries the version. When it is absent, the reader leaves versionCode at 0.
        c_2.a(parcel, 1, parcelable.a);
        c_2.a(parcel, 2, parcelable.b, false);
        c_2.a(parcel, 3, parcelable.c, flags, false);
        c_2.a(parcel, 4, parcelable.d, flags, false);
        c_2.a(parcel, 5, parcelable.e, false);
        c_2.a(parcel, 6, parcelable.f, flags, false);
        c_2.a(parcel, 7, parcelable.g, flags, false);
        c_2.a(parcel, 8, parcelable.h, false);
        c_2.a(parcel, 9, parcelable.i, false);
        c_2.a(parcel, 10, parcelable.j, false);
        c_2.a(parcel, 11, parcelable.k, flags, false);
        c_2.a(parcel, 12, parcelable.l, false);
        c_2.a(parcel, 13, parcelable.m);
        c_2.b(parcel, 14, parcelable.n, false);
        c_2.a(parcel, 15, parcelable.o, false);
        c_2.a(parcel, 16, parcelable.p);
        c_2.a(parcel, 17, parcelable.q, flags, false);
        c_2.a(parcel, 18, parcelable.r);
        c_2.a(parcel, 19, parcelable.s);
        c_2.a(parcel, 20, parcelable.t);
        c_2.a(parcel, 21, parcelable.u, false);
        c_2.a(parcel, 25, parcelable.v);
        c_2.a(parcel, 26, parcelable.w, false);
        c_2.b(parcel, 27, parcelable.x, false);
        c_2.a(parcel, 28, parcelable.y, false);
        c_2.a(parcel, 29, parcelable.z, flags, false);
        // A is never null, so id 30 always carries a list, which is empty when no test device ids
        // were given.
        c_2.b(parcel, 30, parcelable.A, false);
        c_2.a(parcel, 31, parcelable.B);
        c_2.a(parcel, 32, parcelable.C, flags, false);
        c_2.a(parcel, 33, parcelable.D, false);
        c_2.a(parcel, 34, parcelable.E);
        c_2.a(parcel, 35, parcelable.F);
        c_2.a(parcel, 36, parcelable.G);
        c_2.a(parcel, 37, parcelable.H);
        c_2.a(parcel, 38, parcelable.I);
        c_2.a(parcel, 39, parcelable.J, false);
        // K is written under id 40, while F and G take ids 35 and 36. Ids follow this table, not
        // the letter order of the fields.
        c_2.a(parcel, 40, parcelable.K);
        c_2.a(parcel, 41, parcelable.L, false);
        c_2.a(parcel, 42, parcelable.M);
        c_2.a(parcel, 43, parcelable.N);
        c_2.a(parcel, 44, parcelable.O, false);
        c_2.a(parcel, 45, parcelable.P, false);
        c_2.a(parcel, start);
    }

    /**
     * Reads until the end of this object's block. Any id that is not present keeps the zero, false
     * or null default set below.
     */
    public age a(Parcel parcel) {
        int end = b_2.b(parcel);
        int versionCode = 0;
        Bundle extras = null;
        xu adRequest = null;
        xz adSize = null;
        String contentUrl = null;
        ApplicationInfo applicationInfo = null;
        PackageInfo packageInfo = null;
        String packageName = null;
        String adUnitId = null;
        String appId = null;
        aka adSlotParcel = null;
        Bundle appExtras = null;
        int flags = 0;
        ArrayList<String> keywords = null;
        Bundle customTargeting = null;
        boolean testMode = false;
        Messenger messenger = null;
        int width = 0;
        int height = 0;
        float density = 0.0f;
        String userAgent = null;
        long timestamp = 0L;
        String requestId = null;
        ArrayList<String> categories = null;
        String mediationId = null;
        aaq adConfig = null;
        ArrayList<String> testDeviceIds = null;
        long expiration = 0L;
        agl location = null;
        String locale = null;
        float scale = 0.0f;
        boolean forceRefresh = false;
        int screenWidth = 0;
        int screenHeight = 0;
        boolean useCookies = false;
        boolean nonPersonalized = false;
        String contentHash = null;
        String publisherId = null;
        boolean testAd = false;
        int adType = 0;
        Bundle mediationExtras = null;
        String debugInfo = null;
        // Each pass reads one header and dispatches on its id. Every case must end with continue
        // readLoop; otherwise it falls out of the switch into the id 45 read and overwrites
        // debugInfo.
        readLoop : while (parcel.dataPosition() < end) {
            int header = b_2.a(parcel);
            switch (b_2.a(header)) {
                // Ids without a case, including 22 to 24, are skipped and reading goes on.
                default: {
                    b_2.b(parcel, header);
                    continue readLoop;
                }
                case 1: {
                    versionCode = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 2: {
                    extras = b_2.q(parcel, header);
                    continue readLoop;
                }
                case 3: {
                    adRequest = b_2.a(parcel, header, xu.CREATOR);
                    continue readLoop;
                }
                case 4: {
                    adSize = b_2.a(parcel, header, xz.CREATOR);
                    continue readLoop;
                }
                case 5: {
                    contentUrl = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 6: {
                    applicationInfo = b_2.a(parcel, header, ApplicationInfo.CREATOR);
                    continue readLoop;
                }
                case 7: {
                    packageInfo = b_2.a(parcel, header, PackageInfo.CREATOR);
                    continue readLoop;
                }
                case 8: {
                    packageName = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 9: {
                    adUnitId = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 10: {
                    appId = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 11: {
                    adSlotParcel = b_2.a(parcel, header, aka.CREATOR);
                    continue readLoop;
                }
                case 12: {
                    appExtras = b_2.q(parcel, header);
                    continue readLoop;
                }
                case 13: {
                    flags = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 14: {
                    // Kept as a mutable ArrayList and passed to age without wrapping, so n stays
                    // modifiable, while categories and testDeviceIds are wrapped by the
                    // constructor.
                    keywords = b_2.C(parcel, header);
                    continue readLoop;
                }
                case 15: {
                    customTargeting = b_2.q(parcel, header);
                    continue readLoop;
                }
                case 16: {
                    testMode = b_2.c(parcel, header);
                    continue readLoop;
                }
                case 17: {
                    messenger = b_2.a(parcel, header, Messenger.CREATOR);
                    continue readLoop;
                }
                case 18: {
                    width = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 19: {
                    height = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 20: {
                    density = b_2.j(parcel, header);
                    continue readLoop;
                }
                case 21: {
                    userAgent = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 25: {
                    timestamp = b_2.g(parcel, header);
                    continue readLoop;
                }
                case 26: {
                    requestId = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 27: {
                    categories = b_2.C(parcel, header);
                    continue readLoop;
                }
                case 28: {
                    mediationId = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 29: {
                    adConfig = b_2.a(parcel, header, aaq.CREATOR);
                    continue readLoop;
                }
                case 30: {
                    testDeviceIds = b_2.C(parcel, header);
                    continue readLoop;
                }
                case 31: {
                    expiration = b_2.g(parcel, header);
                    continue readLoop;
                }
                case 32: {
                    location = b_2.a(parcel, header, agl.CREATOR);
                    continue readLoop;
                }
                case 33: {
                    locale = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 34: {
                    scale = b_2.j(parcel, header);
                    continue readLoop;
                }
                case 35: {
                    screenWidth = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 36: {
                    screenHeight = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 37: {
                    useCookies = b_2.c(parcel, header);
                    continue readLoop;
                }
                case 38: {
                    nonPersonalized = b_2.c(parcel, header);
                    continue readLoop;
                }
                case 39: {
                    contentHash = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 40: {
                    forceRefresh = b_2.c(parcel, header);
                    continue readLoop;
                }
                case 41: {
                    publisherId = b_2.o(parcel, header);
                    continue readLoop;
                }
                case 42: {
                    testAd = b_2.c(parcel, header);
                    continue readLoop;
                }
                case 43: {
                    adType = b_2.e(parcel, header);
                    continue readLoop;
                }
                case 44: {
                    mediationExtras = b_2.q(parcel, header);
                    continue readLoop;
                }
                case 45: 
            }
            // Only field 45 leaves the switch without continuing
            debugInfo = b_2.o(parcel, header);
        }
        // The loop must stop exactly at end. A field that read past it leaves the position beyond
        // end, and this throws instead of returning a partly read object.
        if (parcel.dataPosition() != end) {
            throw new b_2.a_2("Overread allowed size end=" + end, parcel);
        }
        // testDeviceIds goes after adConfig to match the package-private constructor; the public
        // constructor takes it right after keywords.
        return new age(versionCode, extras, adRequest, adSize, contentUrl, applicationInfo, packageInfo, packageName, adUnitId, appId, adSlotParcel, appExtras, flags, keywords, customTargeting, testMode, messenger, width, height, density, userAgent, timestamp, requestId, categories, mediationId, adConfig, testDeviceIds, expiration, location, locale, scale, forceRefresh, screenWidth, screenHeight, useCookies, nonPersonalized, contentHash, publisherId, testAd, adType, mediationExtras, debugInfo);
    }

    /**
     * Every entry of the returned array is null.
     */
    public age[] a(int size) {
        return new age[size];
    }

    /**
     * The creator is declared with the raw Parcelable.Creator type, so these methods return Object
     * and delegate to the typed a methods.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return this.a(size);
    }
}
