/*
 * Reads "key = region" from the speech setting and splits it at the first " = " into the two
 * header values. It adds the target language to the configured translator URL, then posts a
 * one-element JSON array holding the text. A missing separator or a non-200 answer becomes an
 * IOException; otherwise the whole body is read and returned as a UTF-8 string. The call blocks on
 * the network, with 5 s to connect and 10 s to read.
 */
package com.melsalio.azure.translationsdk;

import android.content.Context;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.HostApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Azure Translator (REST, version 3): translates a text into the language of a speech locale and
 * returns the service's JSON answer, which TranslationResult.parse reads. It signs in with the
 * speech service's "key = region".
 */
public class Translate {

    /** The translator names Chinese by script, the other languages by their language part. */
    static String languageOf(String locale) {
        switch (locale) {
            case "zh-CN":
                return "zh-Hans";
            case "zh-HK":
            case "zh-TW":
                return "zh-Hant";
            default:
                // Keeps everything before the first dash: "en-US" gives "en", and "ja" stays "ja".
                // A string that starts with a dash is passed through whole, since dash must be
                // above 0.
                int dash = locale.indexOf('-');
                return dash > 0 ? locale.substring(0, dash) : locale;
        }
    }

    public static String translate(String text, String to) throws IOException, JSONException {
        Context context = HostApplication.getContext();
        String config = AppPreferences.getAzureSpeechConfig(context);
        // With "abc = westus", split is 3, giving key "abc" and region "westus"; split + 3 skips
        // the three-character separator.
        int split = config.indexOf(" = ");
        if (split < 0) {
            throw new IOException("No speech service key");
        }
        // Only "&to=..." is added, so the configured URL must already carry a query part.
        URL url = new URL(AppPreferences.getTranslatorUrl(context) + "&to=" + URLEncoder.encode(languageOf(to), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Ocp-Apim-Subscription-Key", config.substring(0, split));
        connection.setRequestProperty("Ocp-Apim-Subscription-Region", config.substring(split + 3));
        // The body has the form [{"Text":"..."}], and JSONObject escapes quotes and control
        // characters in the text.
        byte[] body = new JSONArray().put(new JSONObject().put("Text", text)).toString().getBytes(StandardCharsets.UTF_8);
        // Closing the stream finishes the request body before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Translator answered " + connection.getResponseCode());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // The whole body is collected before decoding, so a UTF-8 character split across two reads
        // still decodes whole.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
        }
        return answer.toString("UTF-8");
    }
}
