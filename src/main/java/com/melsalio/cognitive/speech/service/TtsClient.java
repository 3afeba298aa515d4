/*
 * Posts an SSML document to the text-to-speech URL read from the app preferences, authorized with
 * a token from AccessTokenManager, and returns the raw PCM body. Each request runs on its own
 * thread, and the caller waits up to 10 seconds for it. A missing token, a non-200 status or an
 * exception leaves the result null.
 */
package com.melsalio.cognitive.speech.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.HostApplication;

import java.net.HttpURLConnection;

/**
 * 实现Azure的TTS API请求
 */
class TtsClient {
    private final AccessTokenManager tokenProvider;

    TtsClient(String subscriptionKey) {
        tokenProvider = AccessTokenManager.getInstance(subscriptionKey);
    }

    static void logStatus(String information) {
        logInfo(information);
    }

    private static void logError(Throwable throwable) {
        Log.w("DBug", "[TTS Client]", throwable);
    }

    private static void logInfo(String information) {
        Log.i("DBug", "[TTS Client] " + information);
    }

    byte[] fetchPcm(String textToSpeech) {
        SynthesisThread synthesisThread = new SynthesisThread(textToSpeech);
        try {
            synthesisThread.start();
            // Waits at most 10 s; the thread is not interrupted, so a slow request keeps running
            // and whatever it produces is ignored.
            synthesisThread.join(10000);
        } catch (Exception ex) {
            logError(ex);
        }
        // Null unless the request finished with status 200 within the wait.
        return synthesisThread.pcmData;
    }

    private class SynthesisThread extends Thread {

        private final String ssml;
        /**
         * Used only for the error log.
         */
        private int responseCode;
        private byte[] pcmData = null;

        SynthesisThread(String ssml) {
            this.ssml = ssml;
        }

        @Override
        public void run() {
            // A token is asked for on every synthesis; without one, no request is made.
            final String accessToken = tokenProvider.getToken();
            if (accessToken == null) {
                logStatus("Access Token Not Got");
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(AppPreferences.getSpeechTtsUrl(HostApplication.getContext())).openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");

                // Set the appropriate HTTP headers
                connection.setRequestProperty("Content-Type", "application/ssml+xml");
                // Must stay 16 kHz 16-bit mono to match the AudioTrack settings in
                // AzureSpeechSynthesizer.
                connection.setRequestProperty("X-Microsoft-OutputFormat", "raw-16khz-16bit-mono-pcm");
                // The token is sent exactly as getToken returns it.
                connection.setRequestProperty("Authorization", accessToken);
                connection.setRequestProperty("User-Agent", "TTS(Hear by See)");

                // getBytes uses the platform default charset, UTF-8 on Android, and content-length
                // below is this byte count, not the character count; one Chinese character counts
                // as three bytes.
                byte[] contentBytes = ssml.getBytes();
                connection.setRequestProperty("content-length", String.valueOf(contentBytes.length));

                // Connect to server to send request and get data
                connection.connect();
                connection.getOutputStream().write(contentBytes);

                responseCode = connection.getResponseCode();
                // Only 200 counts as success; other codes are logged and leave pcmData null.
                if (responseCode == 200) {
                    InputStream inputStream = connection.getInputStream();

                    ByteArrayOutputStream pcmStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2 * 1024];
                    int readSize = 0;
                    // Copies the body in 2 KB reads until read reports the end of the stream.
                    while ((readSize = inputStream.read(buffer)) > 0) {
                        pcmStream.write(buffer, 0, readSize);
                    }
                    logStatus("PCM Data Size: " + pcmStream.size());
                    // Set only after the whole body is read, so callers see either the complete
                    // audio or null.
                    pcmData = pcmStream.toByteArray();
                } else {
                    logStatus("Http Error: " + responseCode);
                }
            } catch (Exception ex) {
                logError(ex);
            } finally {
                // Also on a failed request, so the connection and its stream are never left open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
