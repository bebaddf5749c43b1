/*
 * Carries the values of one ad request as a Parcelable, which can be built in one of three ways. A
 * caller can fill a Builder and then add the package name and expiration through age(Builder,
 * String, long). A caller can instead pass every value to the public constructor. agf.read
 * rebuilds an instance from a parcel through the package-private constructor. All three paths end
 * in that constructor, which stores the values and replaces a null testDeviceIds or categories
 * with an empty list, while writeToParcel hands the finished object to agf, which holds the table
 * of field ids.
 */
package com.google.android.gms.d;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

@afy
public final class age extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    /**
     * The Android runtime looks up this static CREATOR to rebuild an age from a parcel; agf.read
     * decides which field id fills which field.
     */
    public static final Parcelable.Creator<age> CREATOR = new agf();
    /**
     * 19 on every instance built by the public constructors; an instance read from a parcel holds
     * whatever id 1 carried, or 0 when id 1 was absent.
     */
    public final int versionCode;
    /**
     * Bundles are stored by reference, so later changes to the caller's Bundle are seen through
     * this field.
     */
    public final Bundle extras;
    public final xu adRequest;
    public final xz adSize;
    public final String contentUrl;
    public final ApplicationInfo applicationInfo;
    public final PackageInfo packageInfo;
    public final String packageName;
    public final String adUnitId;
    public final String appId;
    public final aka adSlotParcel;
    public final Bundle appExtras;
    /**
     * 3 or 0 when built through Builder, depending on keywords; the public constructor that takes
     * every value stores any int it is given.
     */
    public final int flags;
    /**
     * Stored as given, so it may be null and stays mutable, unlike testDeviceIds and categories.
     */
    public final List<String> keywords;
    public final List<String> testDeviceIds;
    public final Bundle customTargeting;
    public final boolean testMode;
    public final Messenger messenger;
    public final int width;
    public final int height;
    public final float density;
    public final String userAgent;
    public final long timestamp;
    public final String requestId;
    /**
     * Never null: a null argument becomes an empty list, otherwise it holds an unmodifiable view
     * of the caller's list.
     */
    public final List<String> categories;
    public final String mediationId;
    public final long expiration;
    public final agl location;
    public final String locale;
    public final float scale;
    public final boolean forceRefresh;
    public final int screenWidth;
    public final int screenHeight;
    public final boolean useCookies;
    public final boolean nonPersonalized;
    public final String contentHash;
    public final String publisherId;
    public final boolean testAd;
    public final int adType;
    public final Bundle mediationExtras;
    public final aaq adConfig;
    public final String debugInfo;

    /**
     * The parameter order differs from the field order: adConfig comes right after mediationId, and
     * testDeviceIds right after adConfig. Callers pass every argument by position, so
     * reordering parameters of the same type silently swaps values.
     */
    age(int versionCode, Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String packageName, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, int flags, List<String> keywords, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, List<String> testDeviceIds, long expiration, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
        // Values are stored without checks; the only values altered are testDeviceIds and
        // categories, a few lines below.
        this.versionCode = versionCode;
        this.extras = extras;
        this.adRequest = adRequest;
        this.adSize = adSize;
        this.contentUrl = contentUrl;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        this.packageName = packageName;
        this.adUnitId = adUnitId;
        this.appId = appId;
        this.adSlotParcel = adSlotParcel;
        this.appExtras = appExtras;
        this.flags = flags;
        this.keywords = keywords;
        // A null list reads back as empty, so users of testDeviceIds need no null check, and the
        // caller's list cannot be changed through this field.
        this.testDeviceIds = testDeviceIds == null ? Collections.emptyList() : Collections.unmodifiableList(testDeviceIds);
        this.customTargeting = customTargeting;
        this.testMode = testMode;
        this.messenger = messenger;
        this.width = width;
        this.height = height;
        this.density = density;
        this.userAgent = userAgent;
        this.timestamp = timestamp;
        this.requestId = requestId;
        // Same rule as testDeviceIds; for example, a parcel without id 27 leaves categories null
        // in agf.read, and it becomes an empty list here.
        this.categories = categories == null ? Collections.emptyList() : Collections.unmodifiableList(categories);
        this.mediationId = mediationId;
        this.adConfig = adConfig;
        this.expiration = expiration;
        this.location = location;
        this.locale = locale;
        this.scale = scale;
        this.forceRefresh = forceRefresh;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.useCookies = useCookies;
        this.nonPersonalized = nonPersonalized;
        this.contentHash = contentHash;
        this.publisherId = publisherId;
        this.testAd = testAd;
        this.adType = adType;
        this.mediationExtras = mediationExtras;
        this.debugInfo = debugInfo;
    }

    /**
     * Holds request values before the package name and expiration are known. age(Builder, String,
     * long) adds those two and version 19.
     */
    @afy
    public static final class Builder {
        public final Bundle extras;
        public final xu adRequest;
        public final xz adSize;
        public final String contentUrl;
        public final ApplicationInfo applicationInfo;
        public final PackageInfo packageInfo;
        public final String adUnitId;
        public final String appId;
        public final aka adSlotParcel;
        public final Bundle appExtras;

        public final boolean testMode;
        public final Messenger messenger;
        public final int width;
        public final int height;
        public final float density;
        /**
         * Not a constructor parameter: it is derived from keywords in the constructor below.
         */
        public final int flags;
        public final List<String> keywords;
        /**
         * Null whenever keywords is null or empty, whatever the caller passed for it.
         */
        public final List<String> testDeviceIds;
        public final Bundle customTargeting;
        public final String userAgent;
        public final long timestamp;
        public final String requestId;
        public final List<String> categories;
        public final String mediationId;
        public final aaq adConfig;
        public final agl location;
        public final String locale;
        public final float scale;
        public final boolean forceRefresh;
        public final int screenWidth;
        public final int screenHeight;
        public final boolean useCookies;
        public final boolean nonPersonalized;
        public final String contentHash;
        public final String publisherId;
        public final boolean testAd;
        public final int adType;
        public final Bundle mediationExtras;
        public final String debugInfo;

        /**
         * Lists are kept as given here. Only testDeviceIds and categories are wrapped later, by
         * age's constructor; keywords reaches age unwrapped.
         */
        public Builder(Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, List<String> keywords, List<String> testDeviceIds, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
            // Only flags, keywords and testDeviceIds are derived; every other argument is stored
            // unchanged.
            this.extras = extras;
            this.adRequest = adRequest;
            this.adSize = adSize;
            this.contentUrl = contentUrl;
            this.applicationInfo = applicationInfo;
            this.packageInfo = packageInfo;
            this.adUnitId = adUnitId;
            this.appId = appId;
            this.adSlotParcel = adSlotParcel;
            this.appExtras = appExtras;
            this.testMode = testMode;
            this.messenger = messenger;
            this.width = width;
            this.height = height;
            this.density = density;
            // Both lists are kept only when the first one has entries
            if (keywords != null && keywords.size() > 0) {
                // age takes these flags as they are, so its flags is 3 exactly when keywords has
                // at least one entry.
                this.flags = 3;
                this.keywords = keywords;
                this.testDeviceIds = testDeviceIds;
            } else {
                // The built age then gets flags 0, keywords null and an empty testDeviceIds.
                this.flags = 0;
                this.keywords = null;
                // For example, with keywords empty and testDeviceIds holding one id, that id is
                // dropped here, and age's constructor then turns the null into an empty list.
                this.testDeviceIds = null;
            }

            this.customTargeting = customTargeting;
            this.userAgent = userAgent;
            this.timestamp = timestamp;
            this.requestId = requestId;
            // Kept even when null or empty; age's constructor later maps null to an empty list.
            this.categories = categories;
            this.mediationId = mediationId;
            this.adConfig = adConfig;
            this.location = location;
            this.locale = locale;
            this.scale = scale;
            this.forceRefresh = forceRefresh;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.useCookies = useCookies;
            this.nonPersonalized = nonPersonalized;
            this.contentHash = contentHash;
            this.publisherId = publisherId;
            this.testAd = testAd;
            this.adType = adType;
            this.mediationExtras = mediationExtras;
            this.debugInfo = debugInfo;
        }
    }

    /**
     * builder.testDeviceIds goes into the testDeviceIds slot after builder.adConfig, to match the
     * package-private parameter order rather than the Builder field order.
     */
    public age(Builder builder, String packageName, long expiration) {
        // packageName goes in right after packageInfo and expiration right after testDeviceIds,
        // while flags and keywords arrive already set by the Builder's keyword rule.
        this(19, builder.extras, builder.adRequest, builder.adSize, builder.contentUrl, builder.applicationInfo, builder.packageInfo, packageName, builder.adUnitId, builder.appId, builder.adSlotParcel, builder.appExtras, builder.flags, builder.keywords, builder.customTargeting, builder.testMode, builder.messenger, builder.width, builder.height, builder.density, builder.userAgent, builder.timestamp, builder.requestId, builder.categories, builder.mediationId, builder.adConfig, builder.testDeviceIds, expiration, builder.location, builder.locale, builder.scale, builder.forceRefresh, builder.screenWidth, builder.screenHeight, builder.useCookies, builder.nonPersonalized, builder.contentHash, builder.publisherId, builder.testAd, builder.adType, builder.mediationExtras, builder.debugInfo);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field ids and write order live in agf.writeToParcel and must stay in step with agf's
        // reader.
        agf.writeToParcel(this, parcel, flags);
    }

    /**
     * Unlike the Builder path, flags, keywords and testDeviceIds are stored as given, so flags
     * need not agree with keywords. Here testDeviceIds follows keywords in the parameter list, and
     * the this(...) call moves it to after adConfig.
     */
    public age(Bundle extras, xu adRequest, xz adSize, String contentUrl, ApplicationInfo applicationInfo, PackageInfo packageInfo, String packageName, String adUnitId, String appId, aka adSlotParcel, Bundle appExtras, int flags, List<String> keywords, List<String> testDeviceIds, Bundle customTargeting, boolean testMode, Messenger messenger, int width, int height, float density, String userAgent, long timestamp, String requestId, List<String> categories, String mediationId, aaq adConfig, long expiration, agl location, String locale, float scale, boolean forceRefresh, int screenWidth, int screenHeight, boolean useCookies, boolean nonPersonalized, String contentHash, String publisherId, boolean testAd, int adType, Bundle mediationExtras, String debugInfo) {
        // 19 is the version written as parcel field 1
        this(19, extras, adRequest, adSize, contentUrl, applicationInfo, packageInfo, packageName, adUnitId, appId, adSlotParcel, appExtras, flags, keywords, customTargeting, testMode, messenger, width, height, density, userAgent, timestamp, requestId, categories, mediationId, adConfig, testDeviceIds, expiration, location, locale, scale, forceRefresh, screenWidth, screenHeight, useCookies, nonPersonalized, contentHash, publisherId, testAd, adType, mediationExtras, debugInfo);
    }
}
