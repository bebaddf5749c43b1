package com.google.android.gms.d;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * Immutable request record passed across a Parcel. agf writes each field under a fixed id, and
 * CREATOR rebuilds the record from those ids.
 */
@afy
public final class age extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<age> CREATOR = new agf();
    public final int a;
    public final Bundle b;
    public final xu c;
    public final xz d;
    public final String e;
    public final ApplicationInfo f;
    public final PackageInfo g;
    public final String h;
    public final String i;
    public final String j;
    public final aka k;
    public final Bundle l;
    public final int m;
    /**
     * Stored as given, so it may be null and stays mutable, unlike A and x.
     */
    public final List<String> n;
    /**
     * Never null after construction. A null argument becomes an empty list; otherwise it holds an
     * unmodifiable view of the caller's list.
     */
    public final List<String> A;
    public final Bundle o;
    public final boolean p;
    public final Messenger q;
    public final int r;
    public final int s;
    public final float t;
    public final String u;
    public final long v;
    public final String w;
    public final List<String> x;
    public final String y;
    public final long B;
    public final agl C;
    public final String D;
    public final float E;
    public final boolean K;
    public final int F;
    public final int G;
    public final boolean H;
    public final boolean I;
    public final String J;
    public final String L;
    public final boolean M;
    public final int N;
    public final Bundle O;
    public final aaq z;
    public final String P;

    /**
     * The parameter order differs from the field order: testDeviceIds comes after adConfig, and
     * forceRefresh comes before screenWidth. Callers pass every argument by position, so
     * reordering parameters of the same type silently swaps values.
     */
    age(int versionCode, Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String packageName, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, int flags, List<String> keywords, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, List<String> testDeviceIds, long expiration, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
        this.a = versionCode;
        this.b = extras;
        this.c = adRequest;
        this.d = adSize;
        this.e = contentUrl;
        this.f = applicationInfo;
        this.g = packageInfo;
        this.h = packageName;
        this.i = adUnitId;
        this.j = appId;
        this.k = adSlotParcel;
        this.l = appExtras;
        this.m = flags;
        this.n = keywords;
        // A null list reads back as empty, so users of A need no null check, and the caller's list
        // cannot be changed through this field.
        this.A = testDeviceIds == null ? Collections.emptyList() : Collections.unmodifiableList(testDeviceIds);
        this.o = customTargeting;
        this.p = testMode;
        this.q = messenger;
        this.r = width;
        this.s = height;
        this.t = density;
        this.u = userAgent;
        this.v = timestamp;
        this.w = requestId;
        this.x = categories == null ? Collections.emptyList() : Collections.unmodifiableList(categories);
        this.y = mediationId;
        this.z = adConfig;
        this.B = expiration;
        this.C = location;
        this.D = locale;
        this.E = scale;
        this.K = forceRefresh;
        this.F = screenWidth;
        this.G = screenHeight;
        this.H = useCookies;
        this.I = nonPersonalized;
        this.J = contentHash;
        this.L = publisherId;
        this.M = testAd;
        this.N = adType;
        this.O = mediationExtras;
        this.P = debugInfo;
    }

    /**
     * Holds request values before the package name and expiration are known. age(a_2, String,
     * long) adds those two and version 19.
     */
    @afy
    public static final class a_2 {
        public final Bundle a;
        public final xu b;
        public final xz c;
        public final String d;
        public final ApplicationInfo e;
        public final PackageInfo f;
        public final String g;
        public final String h;
        public final aka j;
        public final Bundle i;

        public final boolean o;
        public final Messenger p;
        public final int q;
        public final int r;
        public final float s;
        public final int k;
        public final List<String> l;
        public final List<String> m;
        public final Bundle n;
        public final String t;
        public final long u;
        public final String v;
        public final List<String> w;
        public final String x;
        public final aaq y;
        public final agl z;
        public final String A;
        public final float B;
        public final boolean C;
        public final int D;
        public final int E;
        public final boolean F;
        public final boolean G;
        public final String H;
        public final String I;
        public final boolean J;
        public final int K;
        public final Bundle L;
        public final String M;

        /**
         * Lists are kept as given here. Only m and w are wrapped later, by age's constructor; l
         * reaches age unwrapped.
         */
        public a_2(Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, List<String> keywords, List<String> testDeviceIds, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
            this.a = extras;
            this.b = adRequest;
            this.c = adSize;
            this.d = contentUrl;
            this.e = applicationInfo;
            this.f = packageInfo;
            this.g = adUnitId;
            this.h = appId;
            this.j = adSlotParcel;
            this.i = appExtras;
            this.o = testMode;
            this.p = messenger;
            this.q = width;
            this.r = height;
            this.s = density;
            // Both lists are kept only when the first one has entries
            if (keywords != null && keywords.size() > 0) {
                // k is passed to age as its flags argument, so flags is 3 exactly when keywords
                // has at least one entry.
                this.k = 3;
                this.l = keywords;
                this.m = testDeviceIds;
            } else {
                // With k at 0 and m null, the built age gets flags 0, n null and an empty A.
                this.k = 0;
                this.l = null;
                this.m = null;
            }

            this.n = customTargeting;
            this.t = userAgent;
            this.u = timestamp;
            this.v = requestId;
            this.w = categories;
            this.x = mediationId;
            this.y = adConfig;
            this.z = location;
            this.A = locale;
            this.B = scale;
            this.C = forceRefresh;
            this.D = screenWidth;
            this.E = screenHeight;
            this.F = useCookies;
            this.G = nonPersonalized;
            this.H = contentHash;
            this.I = publisherId;
            this.J = testAd;
            this.K = adType;
            this.L = mediationExtras;
            this.M = debugInfo;
        }
    }

    /**
     * builder.m goes into the testDeviceIds slot after builder.y, to match the package-private
     * parameter order rather than the a_2 field order.
     */
    public age(a_2 builder, String packageName, long expiration) {
        this(19, builder.a, builder.b, builder.c, builder.d, builder.e, builder.f, packageName, builder.g, builder.h, builder.j, builder.i, builder.k, builder.l, builder.n, builder.o, builder.p, builder.q, builder.r, builder.s, builder.t, builder.u, builder.v, builder.w, builder.x, builder.y, builder.m, expiration, builder.z, builder.A, builder.B, builder.C, builder.D, builder.E, builder.F, builder.G, builder.H, builder.I, builder.J, builder.K, builder.L, builder.M);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field ids and write order live in agf.a and must stay in step with agf's reader.
        agf.a(this, parcel, flags);
    }

    /**
     * Same as the builder path, but flags is taken directly rather than derived from whether
     * keywords is empty.
     */
    public age(Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String packageName, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, int flags, List<String> keywords, List<String> testDeviceIds, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, long expiration, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
        // 19 is the version written as parcel field 1
        this(19, extras, adRequest, adSize, contentUrl, applicationInfo, packageInfo, packageName, adUnitId, appId, adSlotParcel, appExtras, flags, keywords, customTargeting, testMode, messenger, width, height, density, userAgent, timestamp, requestId, categories, mediationId, adConfig, testDeviceIds, expiration, location, locale, scale, forceRefresh, screenWidth, screenHeight, useCookies, nonPersonalized, contentHash, publisherId, testAd, adType, mediationExtras, debugInfo);
    }
}
