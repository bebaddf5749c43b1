/*
 * Wraps a Retrofit client for the vas3g server in static methods, each offered in a blocking form
 * and a callback form. Every method reads a token from the application's manifest metadata. It
 * then packs its arguments under an action name into JSON, encrypts that through createJsonData,
 * and hands the token and ciphertext to the matching Vas3gAPI method; getBanner sends only the
 * token. The client objects are static fields built once at class load and shared by all calls.
 * Blocking methods turn network IOExceptions into a result with code -2, while a failed manifest
 * lookup becomes TokenNotFoundException in both forms.
 */
package com.zalsavik.vas3gapi;

import android.content.Context;
import android.content.pm.PackageManager;

import okhttp3.OkHttpClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalsavik.vas3gapi.callback.ApplicationForceUpdateCallback;
import com.zalsavik.vas3gapi.callback.ParticipantActivationCallback;
import com.zalsavik.vas3gapi.callback.ResultCallback;
import com.zalsavik.vas3gapi.callback.Vas3gServiceCallback;
import com.zalsavik.vas3gapi.entity.ApplicationForceUpdate;
import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Vas3gService;
import com.zalsavik.vas3gapi.exception.TokenNotFoundException;
import com.zalsavik.vas3gapi.util.CryptoKeys;
import com.zalsavik.vas3gapi.util.CryptoUtil;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * <p>This class provide all action to main vas3g API</p>
 */
public class Vas3gAPIServices {

    // The renvavik.server setting (scheme://host:port) points the calls at another server.
    static final String vas3GAPIUrl = System.getProperty("renvavik.server", "http://api.service.example:8080");
    /**
     * Shared by every call. A blocking method can wait up to 60 seconds to connect, and up to 60
     * seconds between reads or writes. After that OkHttp fails with an IOException subclass, which
     * the blocking methods below turn into code -2.
     */
    static OkHttpClient okHttpClient = new OkHttpClient()
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60,TimeUnit.SECONDS)
            .build();
    /**
     * Used only by the Retrofit converter that turns response JSON into the entity classes;
     * createJsonData builds its request JSON with a separate Gson instance.
     */
    static Gson gson = new GsonBuilder().create();


    /**
     * Static initializers run top to bottom, so vas3GAPIUrl is already resolved when this builder
     * reads it. A renvavik.server property set after this class has loaded has no effect on the
     * base URL.
     */
    static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(vas3GAPIUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build();
    /**
     * A single proxy serves every method below. A Retrofit Call can be run only once, so each
     * method asks this proxy for a fresh Call rather than keeping one.
     */
    static Vas3gAPI vas3gAPI = retrofit.create(Vas3gAPI.class);


    /**
     * <p>Register participent to participate in the service by participent's phone number.</p>
     *
     * @param phoneNumber phone number
     * @param deviceId    unique id
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static ParticipantActivation activateByPhone(Context context, String phoneNumber,String deviceId) throws TokenNotFoundException {
        // The try covers the whole body. A NullPointerException from anywhere inside it, such as a
        // null context or an application with no metadata bundle, is therefore reported as
        // TokenNotFoundException rather than as a null pointer error.
        try {
            // When the bundle exists but has no "token" entry, getString returns null without
            // throwing, so the lookup succeeds and the request carries a null token.
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            dataMap.put("phoneNumber", phoneNumber);
            // If encryption fails, createJsonData returns null, and that null is passed on as the
            // data argument.
            String data = createJsonData("activateByPhone", dataMap);
            Call<ParticipantActivation> participantActivationCall = vas3gAPI.activate(token, data);
            ParticipantActivation body;
            try {
                // execute() blocks the calling thread for the whole round trip, so this method
                // must not run on the Android main thread. body() is null when the server answers
                // with a non-2xx status, so a caller can get null as well as a code -2 result.
                body = participantActivationCall.execute().body();
            } catch (IOException e) {
                // Only transport failures reach this branch. The caller then receives a locally
                // built object with code -2 and a fixed message instead of an exception.
                body = new ParticipantActivation();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            // The caught exception is not attached, so the message reads the same for a missing
            // package entry, a missing metadata bundle or any other null pointer in the block.
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Register participent to participate in the service by participent's phone number.</p>
     *
     * @param phoneNumber phone number
     * @param deviceId    unique id
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void activateByPhoneAsync(Context context, String phoneNumber, String deviceId, ParticipantActivationCallback callback) throws TokenNotFoundException {
        try {
            // The token lookup runs on the caller's thread before anything is queued, so
            // TokenNotFoundException is thrown directly from here and never reaches the callback.
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            dataMap.put("phoneNumber", phoneNumber);
            String data = createJsonData("activateByPhone", dataMap);
            // enqueue returns at once. Retrofit on Android delivers the outcome to the callback on
            // the main thread, and an IOException arrives there as a failure instead of being
            // turned into code -2.
            vas3gAPI.activate(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Register subscriber to participate in the service by activation code.</p>
     *
     * @param deviceId       unique id
     * @param activationCode activation code
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static ParticipantActivation activate(Context context,Integer activationCode,String deviceId) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            // String.valueOf on an Integer gives its digits, so 1234 becomes "1234". A null
            // activationCode becomes the text "null" and is sent as that string rather than being
            // left out.
            dataMap.put("code", String.valueOf(activationCode));
            String data = createJsonData("activate", dataMap);
            // activate and activateByPhone call the same Vas3gAPI method. Only the action name
            // inside the encrypted data, "activate" versus "activateByPhone", tells the two
            // requests apart.
            Call<ParticipantActivation> participantActivationCall = vas3gAPI.activate(token, data);
            ParticipantActivation body;
            try {
                // Same blocking rules as activateByPhone: null on a non-2xx reply, code -2 on a
                // transport failure.
                body = participantActivationCall.execute().body();
            } catch (IOException e) {
                body = new ParticipantActivation();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Register subscriber to participate in the service by activation code.</p>
     *
     * @param deviceId       unique id
     * @param activationCode activation code
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void activateAsync(Context context, Integer activationCode,String deviceId, ParticipantActivationCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            dataMap.put("code", String.valueOf(activationCode));
            String data = createJsonData("activate", dataMap);
            // The callback receives the same ParticipantActivation body type as
            // activateByPhoneAsync, since both go through vas3gAPI.activate.
            vas3gAPI.activate(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Accepts profile>message results according to the ID</p>
     *
     * @param messageCode code
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static Result getMessage(Context context,String messageCode) throws TokenNotFoundException {
        try {

            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            // A null messageCode is left out of the data object by Gson's default null handling,
            // so the server sees an empty map rather than a null field.
            dataMap.put("messageCode", messageCode);
            String data = createJsonData("getMessage", dataMap);
            Call<Result> getMassageCall = vas3gAPI.getMessage(token, data);
            Result body;
            try {
                // A non-2xx reply gives null here, not a Result with an error code.
                body = getMassageCall.execute().body();
            } catch (IOException e) {
                body = new Result();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Accepts profile>message results according to the ID</p>
     *
     * @param messageCode code
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void getMessageAsync(Context context, String messageCode, ResultCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("messageCode", messageCode);
            String data = createJsonData("getMessage", dataMap);
            vas3gAPI.getMessage(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Accepts profile>advertisement results</p>
     *
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static Result getBanner(Context context) throws TokenNotFoundException {
        try {

            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            // No payload is built or encrypted for the banner. The token is the only argument, so
            // createJsonData plays no part in this request and cannot return null into it.
            Call<Result> getBannerCall = vas3gAPI.getBanner(token);
            Result body;
            try {
                body = getBannerCall.execute().body();
            } catch (IOException e) {
                body = new Result();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Accepts profile>advertisement results</p>
     *
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void getBannerAsync(Context context, ResultCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            // As in the blocking form, only the token is sent; a missing token still throws before
            // enqueue.
            vas3gAPI.getBanner(token).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Remove subscriber by phone number.</p>
     *
     * @param phone participant phone number
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static Vas3gService unSubscribe(Context context,String phone) throws TokenNotFoundException {
        try {

            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            // The key is "phone", not "phoneNumber" as in activateByPhone, so the maps of the two
            // methods cannot be shared without changing what the server receives.
            dataMap.put("phone", phone);
            String data = createJsonData("unSubscribe", dataMap);

            Call<Vas3gService> VasServiceCall = vas3gAPI.unSubscribe(token, data);
            Vas3gService body;
            try {
                // Returns null on a non-2xx reply, or a Vas3gService with code -2 when the network
                // call fails.
                body = VasServiceCall.execute().body();
            } catch (IOException e) {
                body = new Vas3gService();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Subscriber resource, Remove subscriber by phone number.</p>
     *
     * @param phone participant phone number
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void unSubscribeAsync(Context context, String phone, Vas3gServiceCallback callback) throws TokenNotFoundException {

        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("phone", phone);
            String data = createJsonData("unSubscribe", dataMap);

            // The Vas3gServiceCallback receives the decoded Vas3gService, or the failure, on the
            // main thread.
            vas3gAPI.unSubscribe(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Authenticate the device.</p>
     *
     * @param deviceId    unique device id
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static Vas3gService authenticate(Context context,String deviceId) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            // authenticate and signOut send the same payload shape, a map holding only deviceId,
            // and differ only in the action name and the Vas3gAPI method called.
            String data = createJsonData("authenticate", dataMap);
            Call<Vas3gService> authenticate = vas3gAPI.authenticate(token, data);
            Vas3gService body;
            try {
                body = authenticate.execute().body();
            } catch (IOException e) {
                body = new Vas3gService();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Authenticate the device.</p>
     *
     * @param deviceId unique id
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void authenticateAsync(Context context,String deviceId, Vas3gServiceCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            String data = createJsonData("authenticate", dataMap);
            vas3gAPI.authenticate(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Service resource, Accepts information for update application</p>
     *
     * @param platform  device type
     * @return {@link ApplicationForceUpdate}
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static ApplicationForceUpdate isForceUpdate(Context context,String platform) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("platform", platform);
            String data = createJsonData("isForceUpdate", dataMap);
            Call<ApplicationForceUpdate> isForceUpdate = vas3gAPI.isForceUpdate(token, data);
            ApplicationForceUpdate body;
            try {
                // On success the body is decoded into ApplicationForceUpdate by the shared Gson
                // converter. On a transport failure only code and message are set, and the other
                // fields keep whatever the no-argument constructor gives them.
                body = isForceUpdate.execute().body();
            } catch (IOException e) {
                body = new ApplicationForceUpdate();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Service resource, Accepts information for update application</p>
     *
     * @param platform  device type
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void isForceUpdateAsync(Context context,String platform, ApplicationForceUpdateCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("platform", platform);
            String data = createJsonData("isForceUpdate", dataMap);
            // The callback receives ApplicationForceUpdate, or a failure, on the main thread.
            vas3gAPI.isForceUpdate(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Sign out the device.</p>
     *
     * @param deviceId unique id
     * @return object with result
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static Vas3gService signOut(Context context,String deviceId) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            // The payload matches authenticate's, with the action name "signOut" instead.
            String data = createJsonData("signOut", dataMap);
            Call<Vas3gService> signOut = vas3gAPI.signOut(token, data);
            Vas3gService body;
            try {
                // Same blocking rules as the other methods: must run off the main thread, gives
                // null on a non-2xx reply, and gives code -2 on an IOException.
                body = signOut.execute().body();
            } catch (IOException e) {
                body = new Vas3gService();
                body.setCode(-2);
                body.setMessage("IO exception occurred");
            }
            return body;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * <p>Sign out the device.</p>
     *
     * @param deviceId unique id
     * @throws TokenNotFoundException
     * <p> If the Token key is not registered in the manifest
     */
    public static void signOutAsync(Context context,String deviceId, Vas3gServiceCallback callback) throws TokenNotFoundException {
        try {
            String token = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("token");
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("deviceId", deviceId);
            String data = createJsonData("signOut", dataMap);
            // TokenNotFoundException is thrown before enqueue, so the callback is never invoked
            // when the token lookup fails.
            vas3gAPI.signOut(token, data).enqueue(callback);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new TokenNotFoundException("Token not found.");
        }
    }

    // Builds the action/data JSON and encrypts it; returns null on any failure
    private static String createJsonData(String action, HashMap<String, String> data) {

        // Any exception, whether from Gson, the key lookup or encryption, is swallowed. Every
        // caller then passes null to vas3gAPI as the data argument without checking it.
        try {
            // action is inserted as-is, so it must stay a plain literal without quotes or
            // backslashes, as every caller here passes; the map is escaped by Gson. For activate
            // with deviceId "d1" and code 1234, this builds {"action":"activate",
            // "data":{"deviceId":"d1","code":"1234"}}, with the data keys in HashMap order.
            String json = "{\"action\":\"" + action + "\", \"data\":" + new Gson().toJson(data) + "}";
            // A new CryptoUtil is built with the key from CryptoKeys.xbsz2 on every call. The
            // string its encrypt returns is the data value every method sends.
            CryptoUtil cryptoUtil = new CryptoUtil(CryptoKeys.xbsz2());
            return cryptoUtil.encrypt(json);
        } catch (Exception e) {
            // null tells the caller that building or encrypting the payload failed; no reason is
            // kept.
            return null;
        }

    }

}
