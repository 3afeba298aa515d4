/*
 * Drives an iFlytek cloud SpeechSynthesizer either to speak text aloud or to synthesise it into a
 * fixed temp file whose bytes go to a callback. Voice settings are stored in fields and pushed by
 * applyParameters, which does nothing until onInit succeeds. So setVoiceParams before init only
 * stores values that onInit applies later. synthesizeToFile sets synthesizing and the callback,
 * and onCompleted reads the file, hands it on, deletes it and clears the flag.
 */
package com.melsalio.host.iflytek;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class IflytekSpeechSynthesizer implements InitListener, SynthesizerListener
{
    private SpeechSynthesizer synthesizer;
    private Context context;
    /**
     * Set only by a successful onInit; it gates speak and applyParameters.
     */
    private boolean ready;
    private String voiceName;
    private int speed;
    private int pitch;
    private int volume;
    /**
     * Set by synthesizeToFile and cleared by every onCompleted; it tells file synthesis apart from
     * plain speaking.
     */
    private volatile boolean synthesizing;
    /**
     * One fixed file in the app's private files directory. A second synthesizeToFile before
     * completion shares the path and replaces the callback.
     */
    private String tempFilePath;
    private SynthesizeCallback callback;

    public interface SynthesizeCallback
    {
        void onAudio(byte[] data);
    }

    public IflytekSpeechSynthesizer(Context context)
    {
        this.context = context;

        voiceName = "xiaoyan";
        // Defaults are sent to the SDK as decimal strings by applyParameters.
        speed = 50;
        pitch = 50;
        volume = 100;
        ready = false;
        synthesizing = false;
        tempFilePath = this.context.getFileStreamPath("_TTS_TEMP_").getAbsolutePath();
        synthesizer = SpeechSynthesizer.createSynthesizer(context, this);
    }

    private static void logError(Throwable error)
    {
        Log.e("DBug", "[IflytekSpeechSynthesizer]", error);
    }

    private static void log(String value)
    {
        Log.i("DBug", "[IflytekSpeechSynthesizer] " + value);
    }

    @Override
    public void onSpeakBegin()
    {
        log("onSpeakBegin");
    }

    @Override
    public void onSpeakPaused()
    {

    }

    @Override
    public void onSpeakResumed()
    {

    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info)
    {

    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos)
    {

    }

    @Override
    public void onCompleted(SpeechError error)
    {
        log("onCompleted");
        // The error argument is not checked; the file is read whenever it exists and is not empty.
        if (synthesizing && callback != null)
        {
            File file = new File(tempFilePath);
            if (file.exists())
            {
                // The whole file is read into one array sized by its length.
                int fileSize = (int) file.length();
                if (fileSize > 0)
                {
                    try
                    {
                        byte[] audio = new byte[fileSize];
                        FileInputStream inputStream = new FileInputStream(file);
                        if (inputStream.read(audio) > 0)
                        {
                            callback.onAudio(audio);
                        }
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        logError(e);
                    }
                }
                // Deleted even when it is empty or reading failed, so the next synthesis starts
                // without old data.
                if (!file.delete())
                {
                    log("Can not delete: " + tempFilePath);
                }
            }
        }
        // Cleared on every completion, including ones from speak.
        synthesizing = false;
    }

    public void onInit(int error)
    {
        if (error != 0)
        {
            log("Init failed: " + error);
        }
        else
        {
            ready = true;
            applyParameters();
        }
    }

    public void setVoiceParams(String voiceName, int speed, int pitch, int volume)
    {
        this.voiceName = voiceName;
        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;
        applyParameters();
    }

    public void speak(String text)
    {
        // Does nothing until init succeeds and the synthesizer exists.
        if (ready && synthesizer != null)
        {
            int ret = synthesizer.startSpeaking(text, this);
            if (ret != 0)
            {
                log("Speak failed: " + ret);
            }
        }
    }

    public void synthesizeToFile(String text, SynthesizeCallback callback)
    {
        if (callback != null)
        {
            synthesizing = true;
            this.callback = callback;
            // A nonzero return is only logged, and synthesizing stays true until a completion
            // arrives.
            int ret = synthesizer.synthesizeToUri(text, tempFilePath, this);
            if (ret != 0)
            {
                log("Speak failed: " + ret);
            }
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
    {

    }

    /**
     * Resends the full parameter set each time; called from onInit and setVoiceParams.
     */
    private void applyParameters()
    {
        if (!ready) {
            return;
        }

        synthesizer.setParameter("params", null);
        synthesizer.setParameter("engine_type", "cloud");

        synthesizer.setParameter("tts_data_notify", "0");

        //云端发音人/语速/音调/音量
        synthesizer.setParameter("voice_name", voiceName);
        synthesizer.setParameter("speed", Integer.toString(speed));
        synthesizer.setParameter("pitch", Integer.toString(pitch));
        synthesizer.setParameter("volume", Integer.toString(volume));

        synthesizer.setParameter("tts_buffer_time", "200"); // 设置合成音频的进缓冲区大小,单位毫秒

        synthesizer.setParameter("sample_rate", "16000");

        // 播放合成音频时不请求音频焦点
        synthesizer.setParameter("request_audio_focus", "false");
        synthesizer.setParameter("tts_fading", Boolean.FALSE.toString());

        //设置音频流类型
        synthesizer.setParameter("stream_type", Integer.toString(AudioManager.STREAM_MUSIC));
    }
}
