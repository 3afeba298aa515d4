/*
 * Collects speech usage records as MessageKind messages, appends them encrypted to rotating log
 * files under the app's external files directory, and tracks the remaining allowed use time. Audio
 * lengths from recognition are summed into one pending record per engine and language pair. Each
 * recognized or spoken text becomes its own record and is written at once. Two timers run
 * LogRefreshTask and LogLoadTask, and reportUsage sends the stored use time to the server through
 * the uploader. The server's replies arrive in the two onResult callbacks, which update the stored
 * times and may stop the recognition service when time runs out.
 */
package com.branovik.hearbysee;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.branovik.hearbysee.ProtocolConstants.MessageKind;
import com.branovik.hearbysee.ProtocolConstants.MessageKind.MessageKindBuilder;
import com.branovik.hearbysee.ProtocolConstants.MessageKind.MessageKindEngine;
import com.branovik.hearbysee.ProtocolConstants.MessageKind.MessageKindType;
import com.branovik.hearbysee.http.AESUtil;
import com.branovik.hearbysee.http.RsaCrypto;
import com.branovik.hearbysee.http.SyncEngineInfoClient;
import com.branovik.hearbysee.http.UsageInfoClient;
import com.branovik.hearbysee.util.AESUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class AudioLogger implements UsageInfoClient.UsageInfoListener, SyncEngineInfoClient.SyncEngineListener {
    /**
     * Compile-time constant taken from FeatureFlags. When it is false, no log directory is made,
     * no pending record is loaded, no record is written and no validation timer starts. The
     * refresh timer and the uploader are still created.
     */
    private static final boolean loggingEnabled = FeatureFlags.ALWAYS_ENABLED;

    private static final String LOG_TAG = "DBugLog";

    /**
     * 2048 * 1024 = 2,097,152. Once bytesWritten passes this, ensureLogFile closes the current
     * file and opens a new one.
     */
    private static final long MAX_LOG_SIZE = 2048L * 1024L;

    private static final String LOG_FOLDER = "iLog";
    /**
     * Name of the file inside logDir from which loadPendingRecord restores a serialized pending
     * record at startup. The file is deleted once it has been parsed.
     */
    private static final String TEMP_FILE = "data.tmp";

    Context appContext;
    private final String androidId;

    private BufferedOutputStream logStream;
    /**
     * Wall-clock milliseconds when the current log file was opened. It also names the file and
     * starts the ten-minute rotation window.
     */
    long logStartTime;
    /**
     * Counted from the length of each record line, without its trailing newline, and reset to zero
     * on each rotation. writeRecord changes it only while holding the logDir lock.
     */
    private long bytesWritten;
    /**
     * Also serves as the lock object that writeRecord holds around rotation and writing, so
     * logStream and bytesWritten change under one lock.
     */
    final File logDir;
    /**
     * Also serves as the lock object for pendingRecord in loadPendingRecord and
     * mergeOrAppendRecord.
     */
    final File pendingFile;

    /**
     * Recognition usage record still being filled: audio byte counts for the same engine, source
     * and target language are summed into its duration until one of them changes. It is null until
     * the first recognition call or a successful load.
     */
    MessageKind pendingRecord;

    /**
     * Volatile so that a change made on one thread is seen by others. The first onResult callback
     * clears it whatever the outcome.
     */
    volatile boolean uploadInProgress;
    /**
     * File that the first onResult callback deletes when the server reply asks for deletion. After
     * that it is set back to null.
     */
    volatile File uploadFile;

    /**
     * Initial delay and period, in milliseconds, of LogLoadTask on validTimer.
     */
    private static final int LOAD_LOG_FREQUENCY = 10000;

    /**
     * Initial delay and period, in milliseconds, of LogRefreshTask on refreshTimer.
     */
    private static final int USAGE_LOGGING_FREQUENCY = 60000;

    UsageInfoClient validator;

    private SyncEngineInfoClient uploader;

    private static AudioLogger instance;

    private Timer validTimer;

    private Timer refreshTimer;

    private Handler mainHandler;

    /**
     * Order matters here. logDir and pendingFile are set before any timer starts or the pending
     * record loads, and the directory is created before ensureLogFile opens the first file inside
     * it. A failed mkdirs is only logged. If the directory is still missing, opening the stream
     * throws, ensureLogFile logs the error, and the stream is not set.
     */
    private AudioLogger(Context context) {
        appContext = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());

        logInfo("Start Logger");

        // Device identifier handed to UsageInfoClient as the first argument of its constructor.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        logDir = new File(context.getExternalFilesDir(null), LOG_FOLDER);
        pendingFile = new File(logDir, TEMP_FILE);

        uploader = new SyncEngineInfoClient(this);

        refreshTimer = new Timer("RefreshLog");
        // Starts whether or not logging is enabled. It first fires after one minute and then every
        // minute, and only finalize cancels it.
        refreshTimer.schedule(new LogRefreshTask(this), USAGE_LOGGING_FREQUENCY, USAGE_LOGGING_FREQUENCY);

        if (loggingEnabled) {
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    logInfo("Create log dir failed");
                }
            }

            // Restores the pending record before the first log file opens, so an unfinished usage
            // run continues to be summed.
            loadPendingRecord();
            ensureLogFile();

            validator = new UsageInfoClient(androidId, this);
            validTimer = new Timer("ValidLog");
            // Fires first ten seconds after construction and then every ten seconds.
            validTimer.schedule(new LogLoadTask(this), LOAD_LOG_FREQUENCY, LOAD_LOG_FREQUENCY);
        }
    }

    /**
     * Creates the shared instance lazily on the first call. Later calls ignore their context
     * argument and return the same object. Only the application context is stored, so passing an
     * activity does not keep a reference to it.
     */
    public static AudioLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AudioLogger(context);
        }

        return instance;
    }

    /**
     * Reads the whole pendingFile into one buffer sized from the file length, parses it into
     * pendingRecord, and deletes the file so it is not loaded twice. If the file is absent or
     * empty, pendingRecord is left unchanged. An IOException sets pendingRecord to null and keeps
     * the file.
     */
    private void loadPendingRecord() {
        synchronized (pendingFile) {
            if (pendingFile.exists() && pendingFile.length() > 0) {
                byte[] buffer = new byte[(int) pendingFile.length()];
                try {
                    FileInputStream pendingIn = new FileInputStream(pendingFile);
                    pendingIn.read(buffer);
                    pendingIn.close();

                    pendingRecord = MessageKind.parseFrom(buffer);
                    pendingFile.delete();
                } catch (IOException e) {
                    pendingRecord = null;
                    logError(e);
                }
            }
        }
    }

    /**
     * Handles three cases. With no pending record, it starts one. If the engine, source or target
     * language differs, it writes the old record when its duration is positive and starts a new
     * one. If all three match, it adds audioLength to the duration. Example: calls of 3200 and
     * then 6400 bytes with the same engine and languages leave one record of duration 9600. A
     * third call with another target language writes that record and starts a new one at its own
     * length.
     */
    private void mergeOrAppendRecord(MessageKindEngine engine,
                                     String sourceLanguage,
                                     String targetLanguage,
                                     long audioLength) {
        // Null languages become empty strings, so the TextUtils.equals comparison below treats
        // null and empty alike and the builder never receives null.
        if (sourceLanguage == null) {
            sourceLanguage = "";
        }

        if (targetLanguage == null) {
            targetLanguage = "";
        }

        // writeRecord is called while this lock is held, and it takes the logDir lock inside. The
        // lock order is therefore pendingFile first, then logDir.
        synchronized (pendingFile) {
            try {
                if (pendingRecord == null) {
                    // The timestamp marks the first chunk of the run. Later merges keep it.
                    long startTime = System.currentTimeMillis();
                    MessageKindBuilder builder = MessageKind.newBuilder();
                    builder.setType(MessageKindType.TYPE_STT_DATA);
                    builder.setEngine(engine);
                    builder.setTimestamp(startTime);
                    builder.setSourceLanguage(sourceLanguage);
                    builder.setTargetLanguage(targetLanguage);
                    builder.setDuration(audioLength);
                    pendingRecord = builder.build();
                } else if (pendingRecord.getEngineValue() != engine.getNumber() ||
                        !TextUtils.equals(pendingRecord.getSourceLanguage(), sourceLanguage) ||
                        !TextUtils.equals(pendingRecord.getTargetLanguage(), targetLanguage)) {
                    // A record whose summed length is zero is dropped, not written.
                    if (pendingRecord.getDuration() > 0) {
                        writeRecord(pendingRecord);
                    }

                    long startTime = System.currentTimeMillis();
                    MessageKindBuilder builder = MessageKind.newBuilder();
                    builder.setType(MessageKindType.TYPE_STT_DATA);
                    builder.setEngine(engine);
                    builder.setTimestamp(startTime);
                    builder.setSourceLanguage(sourceLanguage);
                    builder.setTargetLanguage(targetLanguage);
                    builder.setDuration(audioLength);
                    pendingRecord = builder.build();
                } else {
                    // The record is rebuilt through toBuilder with only the duration changed, so
                    // its type, timestamp and languages carry over.
                    MessageKindBuilder builder = pendingRecord.toBuilder();
                    builder.setDuration(pendingRecord.getDuration() + audioLength);
                    pendingRecord = builder.build();
                }
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * Writes one TYPE_TTS record straight to the log and skips null or empty text. The language
     * goes into the source language field and the voice into the extra text field. No duration is
     * set.
     */
    private void appendTtsRecord(MessageKindEngine engine,
                                 String languageCode,
                                 String text,
                                 String voice) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            long startTime = System.currentTimeMillis();
            MessageKindBuilder builder = MessageKind.newBuilder();
            builder.setType(MessageKindType.TYPE_TTS);
            builder.setEngine(engine);
            builder.setTimestamp(startTime);
            builder.setSourceLanguage(languageCode == null ? "" : languageCode);
            builder.setText(text == null ? "" : text);
            builder.setExtraText(voice == null ? "" : voice);
            writeRecord(builder.build());
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Writes one TYPE_STT record at once. It returns early only when both texts are null or empty.
     * The translated text goes into text and the source text into extra text. The duration field
     * carries audioStartOffset, and endOffset carries audioEndOffset.
     */
    private void appendSttRecord(MessageKindEngine engine,
                                 String sourceLanguageCode,
                                 String targetLanguageCode,
                                 String translateText,
                                 String sourceText,
                                 long audioStartOffset,
                                 long audioEndOffset) {
        if (TextUtils.isEmpty(translateText) && TextUtils.isEmpty(sourceText)) {
            return;
        }

        try {
            long startTime = System.currentTimeMillis();
            MessageKindBuilder builder = MessageKind.newBuilder();
            builder.setType(MessageKindType.TYPE_STT);
            builder.setEngine(engine);
            builder.setTimestamp(startTime);
            builder.setSourceLanguage(sourceLanguageCode == null ? "" : sourceLanguageCode);
            builder.setTargetLanguage(targetLanguageCode == null ? "" : targetLanguageCode);
            builder.setText(translateText == null ? "" : translateText);
            builder.setExtraText(sourceText == null ? "" : sourceText);
            builder.setDuration(audioStartOffset);
            builder.setEndOffset(audioEndOffset);
            writeRecord(builder.build());
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Serializes the message, encrypts it with AESUtils, and appends one text line: the type
     * number, timestamp, engine number and Base64 ciphertext, separated by single spaces and ended
     * by a newline. The Base64 flags leave out padding and line wrapping, so the ciphertext never
     * holds a newline and each record stays on one line. The line is built outside the lock; only
     * rotation and the write happen inside it.
     */
    private void writeRecord(MessageKind message) {
        if (loggingEnabled) {
            byte[] data = message.toByteArray();

            StringBuilder builder = new StringBuilder();
            builder.append(message.getTypeValue());
            builder.append(" ");
            builder.append(message.getTimestamp());
            builder.append(" ");
            builder.append(message.getEngineValue());
            builder.append(" ");
            builder.append(Base64.encodeToString(AESUtils.encrypt(data), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            synchronized (logDir) {
                if (ensureLogFile()) {
                    // The counter grows before the write, so it also grows when the write then
                    // throws.
                    bytesWritten += builder.length();
                    try {
                        logStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                        logStream.write('\n');
                        // Flushing after every record puts each line on disk at once instead of
                        // leaving it in the stream's buffer.
                        logStream.flush();
                    } catch (IOException e) {
                        logError(e);
                    }
                } else {
                    logInfo("Can not access log file.");
                }
            }
        }
    }

    /**
     * Package-level entry points so other classes can log under the same tag.
     */
    static void logMessage(String message) {
        logInfo(message);
    }

    static void logException(Throwable e) {
        logError(e);
    }

    /**
     * Asks ActivityManager.getRunningServices for at most 400 entries and looks for one whose
     * class name equals className exactly.
     */
    private boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(400);
        for (int i = 0; i < services.size(); i++) {
            if (className.equals(services.get(i).service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops RecognitionService through an explicit component name inside this package.
     */
    private void stopRecognitionService() {
        Intent serviceIntent = new Intent();
        ComponentName cname = new ComponentName("com.branovik.hearbysee",
                "com.branovik.hearbysee.RecognitionService");
        serviceIntent.setComponent(cname);
        appContext.stopService(serviceIntent);
    }

    private static void logInfo(String message) {
        Log.i(LOG_TAG, message);
    }

    private static void logError(Throwable e) {
        Log.w(LOG_TAG, e);
    }

    /**
     * Turns the pending record's summed audio byte count into seconds, adds them to the stored use
     * time and subtracts them from the stored remaining time. Integer division drops partial
     * seconds. Example: a duration of 320000 bytes gives 320000 / 32000 = 10 seconds, so a stored
     * use time of 50 becomes 60 and a remaining time of 100 becomes 90; a duration of 31999 gives
     * 0. pendingRecord must be non-null when this runs.
     */
    final void reportUsage() {
        // 16 kHz, 16-bit mono PCM: bytes per second
        long usedSeconds = pendingRecord.getDuration() / (16000L * 2);
        long totalUseTime = AppPreferences.getUseTime(appContext) + usedSeconds;
        long remainedSeconds = AppPreferences.getRemainUseTime(appContext) - usedSeconds;
        logInfo("remainTime = " + remainedSeconds);

        // Both stored times are updated before anything is sent, so they stay changed even when
        // encryption or sending fails below.
        AppPreferences.setUseTime(appContext, totalUseTime);
        AppPreferences.setRemainUseTime(appContext, remainedSeconds);

        // The JSON payload carries the user id, the new total, the engine type and a fresh AES
        // key. It is RSA-encrypted with the server public key, and the same key goes to
        // sendSyncEngineInfo alongside it.
        JSONObject jsonObject = new JSONObject();
        String aesKey = AESUtil.generateRandomKey();
        String result = null;

        try {
            jsonObject.put("userId", AppPreferences.getUserId(appContext));
            jsonObject.put("duration", totalUseTime);
            jsonObject.put("engineType", AppPreferences.getSpeechEngine(appContext));
            jsonObject.put("aesKey", aesKey);
            result = RsaCrypto.encryptWithPublicKey(jsonObject.toString().getBytes(),
                    AppPreferences.getServerPublicKey(appContext));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result means encryption threw, and nothing is sent. Otherwise the ciphertext is
        // signed with the stored private key, and the data and signature are sent together as one
        // JSON object.
        if (result != null) {
            JSONObject rst = new JSONObject();
            try {
                rst.put("data", result);
                rst.put("sign", RsaCrypto.signMd5(result, AppPreferences.getRsaPrivateKey(appContext)));
                uploader.sendSyncEngineInfo(rst.toString(), aesKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a new file when no stream is open, when bytesWritten exceeds MAX_LOG_SIZE, or when the
     * file has data and is older than 10 * 60 * 1000 = 600000 ms. A file with nothing written is
     * never rotated for age. The new file is named by its start time in milliseconds plus ".log".
     * Returns true whenever logStream is non-null. writeRecord calls it under the logDir lock; the
     * constructor calls it directly.
     */
    private boolean ensureLogFile() {
        if (logStream == null || bytesWritten > MAX_LOG_SIZE ||
                (bytesWritten > 0 && System.currentTimeMillis() - logStartTime > 10 * 60 * 1000)) {
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    logError(e);
                }
            }

            // The new start time both names the file and restarts the ten-minute window.
            logStartTime = System.currentTimeMillis();
            bytesWritten = 0;
            try {
                File file = new File(logDir, logStartTime + ".log");
                logStream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (IOException e) {
                logError(e);
            }
        }

        return logStream != null;
    }

    /**
     * Upload callback. The uploaded file is deleted only when deleteNeeded is true.
     * uploadInProgress is cleared in every case, including errors.
     */
    @Override
    public void onResult(int error, boolean deleteNeeded) {
        if (deleteNeeded) {
            if (uploadFile != null) {
                logInfo("Remove " + uploadFile.getName());
                uploadFile.delete();
                uploadFile = null;
            }
        }

        uploadInProgress = false;
    }

    /**
     * Usage sync callback. On success, the server's remainTime replaces the stored value and the
     * local use time restarts at 0. With at least one second left, the over flag is cleared.
     * Otherwise, a running RecognitionService is stopped, the flag is set and a hint is posted. On
     * failure, the same decision uses the locally stored remaining time, and 0 or less counts as
     * exhausted.
     */
    @Override
    public void onResult(int error, boolean ok, long remainTime) {
        if (ok) {
            try {
                AppPreferences.setUseTime(appContext, 0L);
                AppPreferences.setRemainUseTime(appContext, remainTime);
                if (remainTime >= 1) {
                    if (AppPreferences.isUseTimeOver(appContext)) {
                        AppPreferences.setUseTimeOver(appContext, false);
                    }
                } else {
                    if (isServiceRunning(appContext, "com.branovik.hearbysee.RecognitionService")) {
                        AppPreferences.setUseTimeOver(appContext, true);
                        stopRecognitionService();

                        // The hint runnable goes to the main looper's handler instead of running
                        // on the callback's thread.
                        mainHandler.post(new UsedTimeHintRunnable(this));
                    } else {
                        // Time is out but nothing is recognizing, so the over flag is cleared
                        // instead of set.
                        if (AppPreferences.isUseTimeOver(appContext)) {
                            AppPreferences.setUseTimeOver(appContext, false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a server answer, the remaining time that reportUsage last stored decides the
            // outcome.
            if (AppPreferences.getRemainUseTime(appContext) <= 0) {
                if (isServiceRunning(appContext, "com.branovik.hearbysee.RecognitionService")) {
                    AppPreferences.setUseTimeOver(appContext, true);
                    stopRecognitionService();
                    mainHandler.post(new UsedTimeHintAltRunnable(this));
                } else {
                    if (AppPreferences.isUseTimeOver(appContext)) {
                        AppPreferences.setUseTimeOver(appContext, false);
                    }
                }
            } else {
                if (AppPreferences.isUseTimeOver(appContext)) {
                    AppPreferences.setUseTimeOver(appContext, false);
                }
            }
        }
    }

    /**
     * audioLength is a byte count. It is summed into the pending record, not written at once.
     */
    public void logIflytekRecognition(String sourceLanguage,
                                      String targetLanguage,
                                      long audioLength) {
        if (loggingEnabled) {
            mergeOrAppendRecord(MessageKindEngine.ENGINE_IFLYTEK, sourceLanguage, targetLanguage, audioLength);
        }
    }

    /**
     * The text is logged as the translated text field, with an empty source text and zero offsets.
     * appendSttRecord therefore skips it only when text itself is empty.
     */
    public void logIflytekStt(String sourceLanguageCode,
                              String targetLanguageCode,
                              String text) {
        if (loggingEnabled) {
            appendSttRecord(MessageKindEngine.ENGINE_IFLYTEK,
                    sourceLanguageCode,
                    targetLanguageCode,
                    text,
                    "",
                    0L,
                    0L);
        }
    }

    /**
     * Passes the results and offsets through unchanged under the ENGINE_MICROSOFT engine.
     */
    public void logMicrosoftStt(String sourceLanguageCode,
                                String targetLanguageCode,
                                String translateText,
                                String sourceText,
                                long audioStartOffset,
                                long audioEndOffset) {
        if (loggingEnabled) {
            appendSttRecord(MessageKindEngine.ENGINE_MICROSOFT,
                    sourceLanguageCode,
                    targetLanguageCode,
                    translateText,
                    sourceText,
                    audioStartOffset,
                    audioEndOffset);
        }
    }

    /**
     * Same byte-count summing as logIflytekRecognition, under the ENGINE_MICROSOFT engine.
     */
    public void logMicrosoftRecognition(String sourceLanguage,
                                        String targetLanguage,
                                        long audioLength) {
        if (loggingEnabled) {
            mergeOrAppendRecord(MessageKindEngine.ENGINE_MICROSOFT, sourceLanguage, targetLanguage, audioLength);
        }
    }

    /**
     * Writes one TTS record at once. Empty text is skipped in appendTtsRecord.
     */
    public void logIflytekText(String languageCode,
                               String text,
                               String voice) {
        if (loggingEnabled) {
            appendTtsRecord(MessageKindEngine.ENGINE_IFLYTEK, languageCode, text, voice);
        }
    }

    /**
     * Same as logIflytekText, under the ENGINE_MICROSOFT engine.
     */
    public void logMicrosoftText(String languageCode,
                                 String text,
                                 String voice) {
        if (loggingEnabled) {
            appendTtsRecord(MessageKindEngine.ENGINE_MICROSOFT, languageCode, text, voice);
        }
    }

    /**
     * Cancels refreshTimer and drops its reference before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.finalize();
    }
}
