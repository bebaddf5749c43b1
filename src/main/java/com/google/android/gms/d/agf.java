/*
 * Converts age to and from the safe-parcel format, in which every field is written with a numeric
 * id and a size. writeToParcel reads age's public fields and writes them between an object header
 * and the object's final length. read walks the same region field by field, filling locals that
 * start at zero or null, and then passes them to age's package-private constructor. Fields that
 * were never written keep those defaults, and that constructor then turns a null testDeviceIds or
 * categories into an empty list. age.writeToParcel calls the static writer and the Android runtime
 * calls createFromParcel, so both directions live in this class.
 */
package com.google.android.gms.d;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

/**
 * Creator for age. The reader dispatches on each field's id, so the order of fields in the parcel
 * does not matter to it, but each id must map to the same field here as in
 * writeToParcel(age, Parcel, int).
 */
public class agf implements Parcelable.Creator {
    static void writeToParcel(age parcelable, Parcel parcel, int flags) {
        // Returns the position of the header so that finishObjectHeader can later fill in the
        // object's total length; the two calls must enclose every field write.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, parcelable.versionCode);
        // With false as the last argument, a null value is left out entirely rather than written
        // as an empty field, so read sees no id 2 and keeps extras null.
        SafeParcelWriter.writeBundle(parcel, 2, parcelable.extras, false);
        SafeParcelWriter.writeParcelable(parcel, 3, parcelable.adRequest, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 4, parcelable.adSize, flags, false);
        SafeParcelWriter.writeString(parcel, 5, parcelable.contentUrl, false);
        SafeParcelWriter.writeParcelable(parcel, 6, parcelable.applicationInfo, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 7, parcelable.packageInfo, flags, false);
        SafeParcelWriter.writeString(parcel, 8, parcelable.packageName, false);
        SafeParcelWriter.writeString(parcel, 9, parcelable.adUnitId, false);
        SafeParcelWriter.writeString(parcel, 10, parcelable.appId, false);
        SafeParcelWriter.writeParcelable(parcel, 11, parcelable.adSlotParcel, flags, false);
        SafeParcelWriter.writeBundle(parcel, 12, parcelable.appExtras, false);
        // Primitive fields such as id 13 are always written, even when 0, since they have no null
        // form.
        SafeParcelWriter.writeInt(parcel, 13, parcelable.flags);
        SafeParcelWriter.writeStringList(parcel, 14, parcelable.keywords, false);
        SafeParcelWriter.writeBundle(parcel, 15, parcelable.customTargeting, false);
        SafeParcelWriter.writeBoolean(parcel, 16, parcelable.testMode);
        SafeParcelWriter.writeParcelable(parcel, 17, parcelable.messenger, flags, false);
        SafeParcelWriter.writeInt(parcel, 18, parcelable.width);
        SafeParcelWriter.writeInt(parcel, 19, parcelable.height);
        SafeParcelWriter.writeFloat(parcel, 20, parcelable.density);
        SafeParcelWriter.writeString(parcel, 21, parcelable.userAgent, false);
        // Ids jump from 21 to 25; read has no case for 22 to 24, so if a parcel carries those ids
        // they are skipped.
        SafeParcelWriter.writeLong(parcel, 25, parcelable.timestamp);
        SafeParcelWriter.writeString(parcel, 26, parcelable.requestId, false);
        SafeParcelWriter.writeStringList(parcel, 27, parcelable.categories, false);
        SafeParcelWriter.writeString(parcel, 28, parcelable.mediationId, false);
        SafeParcelWriter.writeParcelable(parcel, 29, parcelable.adConfig, flags, false);
        // testDeviceIds is never null, so id 30 always carries a list, which is empty when no test
        // device ids were given.
        SafeParcelWriter.writeStringList(parcel, 30, parcelable.testDeviceIds, false);
        SafeParcelWriter.writeLong(parcel, 31, parcelable.expiration);
        SafeParcelWriter.writeParcelable(parcel, 32, parcelable.location, flags, false);
        SafeParcelWriter.writeString(parcel, 33, parcelable.locale, false);
        SafeParcelWriter.writeFloat(parcel, 34, parcelable.scale);
        SafeParcelWriter.writeInt(parcel, 35, parcelable.screenWidth);
        SafeParcelWriter.writeInt(parcel, 36, parcelable.screenHeight);
        SafeParcelWriter.writeBoolean(parcel, 37, parcelable.useCookies);
        SafeParcelWriter.writeBoolean(parcel, 38, parcelable.nonPersonalized);
        SafeParcelWriter.writeString(parcel, 39, parcelable.contentHash, false);
        // forceRefresh is written under id 40, while screenWidth and screenHeight take ids 35 and
        // 36. Ids follow this table, not the order of the fields.
        SafeParcelWriter.writeBoolean(parcel, 40, parcelable.forceRefresh);
        SafeParcelWriter.writeString(parcel, 41, parcelable.publisherId, false);
        SafeParcelWriter.writeBoolean(parcel, 42, parcelable.testAd);
        SafeParcelWriter.writeInt(parcel, 43, parcelable.adType);
        SafeParcelWriter.writeBundle(parcel, 44, parcelable.mediationExtras, false);
        SafeParcelWriter.writeString(parcel, 45, parcelable.debugInfo, false);
        // Writes the number of bytes since start into the header, which validateObjectHeader in
        // read turns into the end position.
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public age read(Parcel parcel) {
        // end is the parcel position just past this object, and the loop below must stop exactly
        // there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Each local starts at the value a missing id should give: 0, 0.0f, false or null. For
        // example, an age whose contentUrl was null is written without id 5, so contentUrl stays
        // null here.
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
        // Each pass reads one field header and one value, in whatever order the ids appear.
        readLoop : while (parcel.dataPosition() < end) {
            // The header packs the field id together with the value's size; getFieldId extracts
            // the id, and the readers use the size.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default: {
                    // Uses the size in the header to jump past the value, so an unknown id such as
                    // 22 or 46 does not throw off later fields.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue readLoop;
                }
                case 1: {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 2: {
                    extras = SafeParcelReader.createBundle(parcel, header);
                    continue readLoop;
                }
                case 3: {
                    // Nested parcelables are built through each type's own CREATOR.
                    adRequest = SafeParcelReader.createParcelable(parcel, header, xu.CREATOR);
                    continue readLoop;
                }
                case 4: {
                    adSize = SafeParcelReader.createParcelable(parcel, header, xz.CREATOR);
                    continue readLoop;
                }
                case 5: {
                    contentUrl = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 6: {
                    applicationInfo = SafeParcelReader.createParcelable(parcel, header, ApplicationInfo.CREATOR);
                    continue readLoop;
                }
                case 7: {
                    packageInfo = SafeParcelReader.createParcelable(parcel, header, PackageInfo.CREATOR);
                    continue readLoop;
                }
                case 8: {
                    packageName = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 9: {
                    adUnitId = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 10: {
                    appId = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 11: {
                    adSlotParcel = SafeParcelReader.createParcelable(parcel, header, aka.CREATOR);
                    continue readLoop;
                }
                case 12: {
                    appExtras = SafeParcelReader.createBundle(parcel, header);
                    continue readLoop;
                }
                case 13: {
                    flags = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 14: {
                    // Kept as a mutable ArrayList and passed to age without wrapping, so keywords
                    // stays modifiable, while categories and testDeviceIds are wrapped by the
                    // constructor.
                    keywords = SafeParcelReader.createStringList(parcel, header);
                    continue readLoop;
                }
                case 15: {
                    customTargeting = SafeParcelReader.createBundle(parcel, header);
                    continue readLoop;
                }
                case 16: {
                    testMode = SafeParcelReader.readBoolean(parcel, header);
                    continue readLoop;
                }
                case 17: {
                    messenger = SafeParcelReader.createParcelable(parcel, header, Messenger.CREATOR);
                    continue readLoop;
                }
                case 18: {
                    width = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 19: {
                    height = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 20: {
                    density = SafeParcelReader.readFloat(parcel, header);
                    continue readLoop;
                }
                case 21: {
                    userAgent = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 25: {
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    continue readLoop;
                }
                case 26: {
                    requestId = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 27: {
                    categories = SafeParcelReader.createStringList(parcel, header);
                    continue readLoop;
                }
                case 28: {
                    mediationId = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 29: {
                    adConfig = SafeParcelReader.createParcelable(parcel, header, aaq.CREATOR);
                    continue readLoop;
                }
                case 30: {
                    testDeviceIds = SafeParcelReader.createStringList(parcel, header);
                    continue readLoop;
                }
                case 31: {
                    expiration = SafeParcelReader.readLong(parcel, header);
                    continue readLoop;
                }
                case 32: {
                    location = SafeParcelReader.createParcelable(parcel, header, agl.CREATOR);
                    continue readLoop;
                }
                case 33: {
                    locale = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 34: {
                    scale = SafeParcelReader.readFloat(parcel, header);
                    continue readLoop;
                }
                case 35: {
                    screenWidth = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 36: {
                    screenHeight = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 37: {
                    useCookies = SafeParcelReader.readBoolean(parcel, header);
                    continue readLoop;
                }
                case 38: {
                    nonPersonalized = SafeParcelReader.readBoolean(parcel, header);
                    continue readLoop;
                }
                case 39: {
                    contentHash = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 40: {
                    forceRefresh = SafeParcelReader.readBoolean(parcel, header);
                    continue readLoop;
                }
                case 41: {
                    publisherId = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                case 42: {
                    testAd = SafeParcelReader.readBoolean(parcel, header);
                    continue readLoop;
                }
                case 43: {
                    adType = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 44: {
                    mediationExtras = SafeParcelReader.createBundle(parcel, header);
                    continue readLoop;
                }
                case 45: 
            }
            // Only field 45 leaves the switch without continuing
            debugInfo = SafeParcelReader.createString(parcel, header);
        }
        // Raised when the last value read ran past end, for example a field whose declared size
        // reaches beyond the object's length.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        // Arguments follow the package-private constructor's order, with adConfig before
        // testDeviceIds. versionCode is passed as read, so the parcel's version is kept rather
        // than reset to 19.
        return new age(versionCode, extras, adRequest, adSize, contentUrl, applicationInfo, packageInfo, packageName, adUnitId, appId, adSlotParcel, appExtras, flags, keywords, customTargeting, testMode, messenger, width, height, density, userAgent, timestamp, requestId, categories, mediationId, adConfig, testDeviceIds, expiration, location, locale, scale, forceRefresh, screenWidth, screenHeight, useCookies, nonPersonalized, contentHash, publisherId, testAd, adType, mediationExtras, debugInfo);
    }

    /**
     * Returns an array whose slots are all null, as the Parcelable.Creator contract expects.
     */
    public age[] newTypedArray(int size) {
        return new age[size];
    }

    /**
     * The creator is declared with the raw Parcelable.Creator type, so these methods return Object
     * and delegate to the typed read and newTypedArray methods.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.read(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newTypedArray(size);
    }
}
