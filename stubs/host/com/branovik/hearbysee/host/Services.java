/*
 * Host part (stubs/host): the services the app talks to, on 127.0.0.1, and the settings that point
 * the app at them.
 * - the app's backend (/hearbysee/v1/), with a key pair of its own made on this machine: it opens
 *   the sealed requests and checks their signature with the app's signing key, also made here.
 *   Sign-in answers code "1" and keeps the user; the engine info and its sync (the paid speech key
 *   and time) are always refused; the profile is given, saved and given a picture from what it
 *   keeps of the user (the picture served under image/); usage records are taken from a device
 *   that names itself.
 * - the speech service's token (/sts/v1.0/issueToken) and synthesis (/cognitiveservices/v1), the
 *   latter spoken by espeak-ng.
 * - the translator (/translate): it can't translate; it answers with the text marked with the
 *   target language.
 * - the internet probe (/): answered with HTTP 200, as a reachable site answers.
 */
package com.branovik.hearbysee.host;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Espeak;

public class Services implements AutoCloseable {
    static final String BACKEND = "/hearbysee/v1/";

    private final HttpServer server;
    private final KeyPair clientKey;
    private final KeyPair serverKey;
    /** the users the backend keeps, by id, as the profile's JSON */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** the paths of the requests received, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** the SSML of each synthesis asked for, in order */
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    /** what sign-in answers; anything but "1" refuses it */
    public volatile String loginCode = "1";

    public Services() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        clientKey = generator.generateKeyPair();
        serverKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app's settings at these services and gives it the signing key. */
    public void configure(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_server_url", url(BACKEND))
                .putString("key_rsa_private_key", Base64.encodeToString(clientKey.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString("key_server_public_key", Base64.encodeToString(serverKey.getPublic().getEncoded(), Base64.NO_WRAP))
                .putString("key_speech_token_url", url("/sts/v1.0/issueToken"))
                .putString("key_speech_tts_url", url("/cognitiveservices/v1"))
                .putString("key_translator_url", url("/translate?api-version=3.0"))
                .putString("key_internet_probe_url", url("/"))
                .commit();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith(BACKEND + "image/")) {
                byte[] picture = pictures.get(path.substring(BACKEND.length() + 6));
                reply(exchange, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
            } else if (path.startsWith(BACKEND)) {
                reply(exchange, 200, "application/json", backend(path.substring(BACKEND.length()), body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                reply(exchange, 200, "text/plain", "reached".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/sts/v1.0/issueToken")) {
                boolean keyed = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key") != null;
                reply(exchange, keyed ? 200 : 401, "text/plain", UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/cognitiveservices/v1")) {
                spoken.add(body);
                reply(exchange, 200, "audio/pcm", speak(body));
            } else if (path.equals("/translate")) {
                String to = URLDecoder.decode(exchange.getRequestURI().getQuery().replaceAll(".*\\bto=([^&]*).*", "$1"), "UTF-8");
                reply(exchange, 200, "application/json", translate(body, to).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String message(String code, String msg) throws Exception {
        return new JSONObject().put("message", new JSONObject().put("code", code).put("msg", msg)).toString();
    }

    private String backend(String command, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        if (command.equals("uploadUsageInfo")) {
            if (request.isNull("androidId")) {
                return message("2", "records of no device");
            }
            int records = request.getJSONArray("records").length();
            return new JSONObject(message("1", records + " records")).put("deleteNeeded", true).toString();
        }
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(clientKey.getPublic());
        signature.update(request.getString("data").getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.decode(request.getString("sign"), Base64.DEFAULT))) {
            return message("3", "bad signature");
        }
        JSONObject sealed = open(request.getString("data"));
        if (command.equals("login")) {
            JSONObject signedIn = sealed.getJSONObject("user");
            users.putIfAbsent(signedIn.getString("userId"), signedIn);
            return message(loginCode, "1".equals(loginCode) ? "ok" : "refused");
        }
        String id = sealed.optString("userId");
        JSONObject user = users.computeIfAbsent(id, key -> new JSONObject());
        switch (command) {
            case "getUserInfo": {
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealed.getString("aesKey").getBytes(StandardCharsets.US_ASCII), "AES"));
                byte[] data = aes.doFinal(user.put("userId", id).toString().getBytes(StandardCharsets.UTF_8));
                return new JSONObject(message("1", "ok")).put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString();
            }
            case "updateUserInfo":
                for (String field : new String[]{"userNickname", "userEmail", "userPhone"}) {
                    user.put(field, sealed.getString(field));
                }
                return message("1", "saved");
            case "updateImage":
                pictures.put(id, Base64.decode(sealed.getString("userImage"), Base64.DEFAULT));
                user.put("userImage", url(BACKEND + "image/" + id));
                return message("1", "saved");
            case "getEngineInfo":
            case "syncEngineInfo":
                return message("4", "no licence for this device");
            default:
                return message("404", "unknown command " + command);
        }
    }

    /** A sealed request: RSA blocks of 128 bytes under the backend's public key. */
    private JSONObject open(String data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        byte[] sealed = Base64.decode(data, Base64.DEFAULT);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < sealed.length; i += 128) {
            plain.write(rsa.doFinal(sealed, i, Math.min(128, sealed.length - i)));
        }
        return new JSONObject(plain.toString(StandardCharsets.UTF_8.name()));
    }

    private static final Pattern VOICE = Pattern.compile("<voice name='[^(]*\\(([a-z]{2})-");
    private static final Pattern TEXT = Pattern.compile("<prosody[^>]*>(.*)</prosody>", Pattern.DOTALL);

    private static byte[] speak(String ssml) throws IOException {
        Matcher voice = VOICE.matcher(ssml);
        Matcher text = TEXT.matcher(ssml);
        String language = voice.find() ? voice.group(1) : "en";
        return Espeak.synthesize(text.find() ? text.group(1) : ssml, "zh".equals(language) ? "cmn" : language, 175);
    }

    private static String translate(String body, String to) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray texts = new JSONArray(body);
        for (int i = 0; i < texts.length(); i++) {
            String text = texts.getJSONObject(i).getString("Text");
            out.put(new JSONObject().put("translations", new JSONArray().put(new JSONObject()
                    .put("text", "[" + to.toLowerCase(Locale.ROOT) + "] " + text).put("to", to))));
        }
        return out.toString();
    }
}
