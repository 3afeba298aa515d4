/*
 * Streams caller-supplied audio into an iFlytek cloud SpeechRecognizer and turns its JSON results
 * into text callbacks. startRecognize and stopRecognize toggle recognizing. While recognizing,
 * writeAudio forwards chunks to an open session, or buffers up to 512 KiB in pendingAudio when no
 * session is listening. End of speech, most errors and event 22003 clear listening;
 * restartListening then reopens a session 10 ms later on the main looper and replays the buffer.
 * ResultParser builds the recognised text, and ResultFlushTask reports it as final if no result
 * follows within 5 s.
 */
package com.melsalio.host.iflytek;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IflytekSpeechRecognizer implements InitListener, RecognizerListener
{
    private AtomicBoolean recognizing;
    private SpeechRecognizer recognizer;
    /**
     * Decides whether writeAudio sends audio straight to the SDK or buffers it. Set when a session
     * starts, cleared by the SDK end and error callbacks and by stopRecognize.
     */
    private boolean listening;
    private Handler handler;
    private ByteArrayOutputStream pendingAudio;
    /**
     * One shared instance, so removeCallbacks in onResult can cancel the pending flush.
     */
    private Runnable flushTask;

    ResultParser resultParser;
    RecognizeCallback callback;

    public interface RecognizeCallback
    {
        void onRecognized(String text, boolean isFinal);
    }

    class ResultParser
    {
        StringBuilder resultText;
        /**
         * Holds the sn of the previous result; it starts at 1, so a first result with sn 1 just
         * begins new text.
         */
        private int sequenceNumber;

        private ResultParser()
        {
            resultText = new StringBuilder();
            sequenceNumber = 1;
        }

        void parse(RecognizerResult result, boolean isLast)
        {
            if (callback == null)
            {
                return;
            }

            if (result != null)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result.getResultString());
                    int sn = jsonObject.optInt("sn", 0);
                    // The isLast argument is replaced by the JSON ls flag, which counts as false
                    // when absent.
                    isLast = jsonObject.optBoolean("ls", false);
                    ++sequenceNumber;
                    // A result continues the text only when its sn is exactly one more than the
                    // last. For example, after sn 3 a result with sn 4 appends, but sn 1 sends an
                    // empty final result and discards the stored text.
                    if (sequenceNumber != sn)
                    {
                        if (resultText.length() > 0)
                        {
                            callback.onRecognized("", true);
                            resultText.setLength(0);
                        }
                    }
                    // A missing ws array throws and is caught below. sequenceNumber then keeps its
                    // incremented value instead of sn.
                    JSONArray data = jsonObject.getJSONArray("ws");
                    if (data != null && data.length() > 0)
                    {
                        for(int i = 0; i < data.length(); i++)
                        {
                            JSONObject object = data.getJSONObject(i);
                            JSONArray words = object.getJSONArray("cw");
                            if(words != null && words.length() > 0)
                            {
                                // Takes only the first candidate of each word, matching asr_nbest
                                // 1.
                                String word = words.getJSONObject(0).optString("w");
                                if (!TextUtils.isEmpty(word))
                                {
                                    resultText.append(word);
                                }
                            }
                        }
                    }
                    sequenceNumber = sn;
                }
                catch (JSONException e)
                {
                    logError(e);
                }
            }

            if (resultText.length() > 0)
            {
                // Reports all text accumulated so far, not just the new words. This also happens
                // for a null result as long as text is stored.
                callback.onRecognized(resultText.toString(), isLast);
            }
        }
    }

    public IflytekSpeechRecognizer(Context context, String language, String country)
    {
        recognizing = new AtomicBoolean(false);
        listening = false;
        flushTask = new ResultFlushTask(this);
        handler = new Handler(context.getMainLooper());
        // Starting size matches the 512 KiB cap that writeAudio enforces.
        pendingAudio = new ByteArrayOutputStream(512 * 1024);

        recognizer = SpeechRecognizer.createRecognizer(context, this);
        if (recognizer != null)
        {
            recognizer.setParameter("params", null);
            recognizer.setParameter("engine_type", "cloud");
            recognizer.setParameter("cloud_grammar", null); // 设置云端识别使用的本地语法文件 URI
            recognizer.setParameter("domain", "iat");
            recognizer.setParameter("timeout", "15000");
            recognizer.setParameter("speech_timeout", "60000"); // 设置录音超时时间，单位 ms

            recognizer.setParameter("language", language);
            // Only zh_cn gets an accent; every other language clears it.
            if ("zh_cn".equals(language))
            {
                recognizer.setParameter("accent", country);
            }
            else
            {
                recognizer.setParameter("accent", null);
            }

            recognizer.setParameter("audio_source", "-1");
            recognizer.setParameter("result_type", "json");
            recognizer.setParameter("asr_nbest", "1");
            recognizer.setParameter("asr_ptt", "1");
            recognizer.setParameter("sample_rate", "16000");

            recognizer.setParameter("vad_enable", "1");
            recognizer.setParameter("vad_bos", "10000"); // 设置语音前端点，单位 ms
            recognizer.setParameter("vad_eos", "2000"); // 设置语音后端点，单位 ms
        }
        else
        {
            log("Recognizer Init failed");
        }

        resultParser = new ResultParser();
    }

    public void setCallback(RecognizeCallback callback)
    {
        this.callback = callback;
    }

    private void log(String value)
    {
        Log.i("DBug", "[IflytekSpeechRecognizer] " + value);
    }

    private void logError(Throwable error)
    {
        Log.w("DBug", "[IflytekSpeechRecognizer]", error);
    }

    private void restartListening()
    {
        log("reStart");
        if (recognizing.get())
        {
            // Runs on the main looper 10 ms later, and only if recognition is still on at the time
            // of posting.
            handler.postDelayed(() ->
            {
                // Under the lock that writeAudio holds, so no chunk is buffered between the replay
                // and the reset. Skips the restart if a session was already reopened, the
                // recognizer was released or recognition was stopped meanwhile.
                synchronized (IflytekSpeechRecognizer.this)
                {
                    if (!listening && recognizer != null && recognizing.get())
                    {
                        listening = true;
                        recognizer.startListening(IflytekSpeechRecognizer.this);

                        if (pendingAudio.size() > 0)
                        {
                            recognizer.writeAudio(pendingAudio.toByteArray(), 0, pendingAudio.size());
                            pendingAudio.reset();
                        }
                    }
                }
            }, 10);
        }
    }

    /**
     * Odd byte counts are dropped whole. When buffering, a chunk that would push the total past
     * 512 KiB first clears the buffer. For example, 500 KiB buffered plus a 20 KiB chunk leaves
     * just that 20 KiB.
     */
    public synchronized void writeAudio(byte[] audio, int offset, int length)
    {
        if (recognizing.get())
        {
            if (recognizer != null && audio != null && length > 0)
            {
                if (length % 2 != 0)
                {
                    return;
                }

                if (listening)
                {
                    recognizer.writeAudio(audio, offset, length);
                }
                else
                {
                    if (length + pendingAudio.size() > 512 * 1024)
                    {
                        pendingAudio.reset();
                    }
                    pendingAudio.write(audio, offset, length);
                }
            }
        }
    }

    public synchronized void release()
    {
        log("release");
        if (recognizer != null)
        {
            // After this, recognizer is null, so writeAudio, startRecognize and pending restarts
            // no longer reach the SDK.
            recognizer.destroy();
            recognizer = null;
        }
    }

    public synchronized void startRecognize()
    {
        log("startRecognize");
        if (!recognizing.get())
        {
            recognizing.set(true);
            if (recognizer != null)
            {
                listening = true;
                recognizer.startListening(this);
                // Clears audio buffered before this start so it is never replayed into the new
                // session.
                pendingAudio.reset();
            }
        }
    }

    public synchronized void stopRecognize()
    {
        log("stopRecognize");
        if (recognizing.get())
        {
            recognizing.set(false);
            if (recognizer != null)
            {
                // Clearing listening together with recognizing makes any posted restart skip
                // itself.
                listening = false;
                recognizer.stopListening();
            }
        }
    }

    @Override
    public void onInit(int error)
    {
        if(error != 0)
        {
            log("Init Failed: " + error);
        }
        else
        {
            log("Init OK");
        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data)
    {

    }

    @Override
    public void onBeginOfSpeech()
    {
        log("onBeginOfSpeech");
    }

    @Override
    public void onEndOfSpeech()
    {
        log("onEndOfSpeech");
        // Until the restart runs, incoming audio goes into pendingAudio.
        listening = false;
        restartListening();
    }

    @Override
    public void onResult(RecognizerResult result, boolean isLast)
    {
        // Each result cancels the pending flush. Only a non-final result, judged by the SDK flag,
        // schedules a new one.
        handler.removeCallbacks(flushTask);

        if (!isLast)
        {
            handler.postDelayed(flushTask, 5000); // 设置刷新运行一次的延时
        }

        resultParser.parse(result, isLast);
    }

    @Override
    public void onError(SpeechError error)
    {
        log("onError: (" + error.getErrorCode() + ") " + error.getErrorDescription());
        listening = false;
        // For this code listening stays false and no restart follows, so audio keeps buffering
        // until recognition is stopped and started again.
        if (11201 == error.getErrorCode()) // 无需重新开始
        {
            return;
        }

        restartListening();
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
    {
        log("onEvent " + eventType);
        if (22003 == eventType) // 需要重新开始
        {
            listening = false;
            restartListening();
        }
        else
        {
            log("onEvent " + eventType);
        }
    }
}
