package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalsavik.vas3gapi.util.CryptoKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the subscription (vas3g) API, a billing service: a plain server that answers unpaid.
 * It decrypts the "data" form field (AES/CBC, the IV before the cipher text, Base64, key from
 * CryptoKeys), needs the X-Token header, and answers every device as not subscribed and every
 * activation code as wrong. Only a test's own call, subscribe(deviceId), marks a device subscribed.
 * The force-update and banner answers come from stubs/vas.json, read once; setForceUpdate swaps the first.
 * getMessage is not served here: the catalog stand-in owns that path.
 */
public class VasServer {

    private static final String PATH = "/sdp/resource/example/3g/";
    private static final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private static volatile String forceUpdate;
    /** stubs/vas.json, read once when the server is registered. */
    private static JsonObject answers;

    /** Marks the device subscribed: authenticate then lets it in and activate answers 101. */
    public static void subscribe(String deviceId) {
        subscribed.add(deviceId);
    }

    /** The isForceUpdate answer for every platform (JSON); null goes back to stubs/vas.json. */
    public static void setForceUpdate(String json) {
        forceUpdate = json;
    }

    public static void register(HttpServer server) {
        answers = CatalogServer.load("vas.json", JsonObject.class);
        for (final String method : Arrays.asList("activate", "getBanner", "unSubscribe", "authenticate",
                "isForceUpdate", "signOut")) {
            server.createContext(PATH + method, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, method);
                }
            });
        }
    }

    private static void answer(HttpExchange exchange, String method) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            if (exchange.getRequestHeaders().getFirst("X-Token") == null) {
                status = 401;
                reply = result(401, "توکن سرویس فرستاده نشده است.");
            } else if (method.equals("getBanner")) {
                reply = answers.getAsJsonObject("getBanner");
            } else {
                reply = reply(method, payload(exchange));
            }
        } catch (Exception e) {
            status = 400;
            reply = result(400, "داده درخواست خوانا نیست.");
        }
        CatalogServer.send(exchange, status, reply);
    }

    private static JsonObject reply(String method, JsonObject data) {
        String deviceId = data.has("deviceId") ? data.get("deviceId").getAsString() : null;
        boolean member = deviceId != null && subscribed.contains(deviceId);
        switch (method) {
            case "authenticate":
                return member ? service(200, "دستگاه عضو سرویس است.", true)
                        : service(404, "این دستگاه عضو سرویس نیست.", false);
            case "activate":
                // activate and activateByPhone share this path; neither code nor phone makes a member
                return member ? result(101, "عضویت فعال شد.") : result(400, "کد فعال‌سازی درست نیست.");
            case "signOut":
                if (deviceId != null) {
                    subscribed.remove(deviceId);
                }
                return service(200, "از سرویس خارج شدید.", false);
            case "unSubscribe":
                return service(404, "عضوی با این شماره نیست.", false);
            default: // isForceUpdate
                JsonObject answer = forceUpdate != null ? new JsonParser().parse(forceUpdate).getAsJsonObject()
                        : answers.getAsJsonObject("isForceUpdate").getAsJsonObject(data.get("platform").getAsString());
                return answer != null ? answer : result(404, "این سکو شناخته نیست.");
        }
    }

    /** The decrypted "data" field's inner map: {"action":..., "data":{...}}. */
    private static JsonObject payload(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        CatalogServer.parse(CatalogServer.body(exchange), form);
        byte[] raw = Base64.getDecoder().decode(form.get("data"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(CryptoKeys.xbsz2().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(raw, 0, 16));
        String plain = new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
        return new JsonParser().parse(plain).getAsJsonObject().getAsJsonObject("data");
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject service(int code, String message, boolean authenticated) {
        JsonObject reply = result(code, message);
        reply.addProperty("authenticated", authenticated);
        return reply;
    }
}
