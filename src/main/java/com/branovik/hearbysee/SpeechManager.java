/*
 * Keeps one process-wide speech helper that pushes speed, pitch and volume preferences into
 * SpeechService and routes text to be spoken. init must run before speak, which otherwise throws.
 * destroy unregisters the preference listener and clears the instance, so a later init builds a
 * fresh one. For each call, speak chooses between synthesizing PCM for UIManager to play and
 * speaking directly through SpeechService, based on the output-device preference and UIManager's
 * state.
 */
package com.branovik.hearbysee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.branovik.hearbysee.speech.SpeechService;

public class SpeechManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    @SuppressLint("StaticFieldLeak")
    private static SpeechManager instance;
    private Context appContext;

    private SpeechManager(Context context) {
        // Only the application context is kept, because the static instance can outlive the
        // activity that called init.
        this.appContext = context.getApplicationContext();

        // 将语音参数应用到 SpeechService
        int ttsSpeed = AppPreferences.getTtsSpeed(context);
        int ttsPitch = AppPreferences.getTtsPitch(context);
        int ttsVolume = AppPreferences.getTtsVolume(context);

        SpeechService speechService = SpeechService.getInstance(context);
        // If no service is returned, the voice parameters are not applied here.
        if (speechService != null) {
            speechService.applyVoiceParams(ttsSpeed, ttsPitch, ttsVolume);
        }

        // 注册配置变化监听器
        AppPreferences.registerPreferenceListener(context, this);
    }

    // 注销监听器并释放单例
    public static void destroy() {
        if (instance != null) {
            AppPreferences.unregisterPreferenceListener(instance.appContext, instance);
            instance = null;
        }
    }

    // 创建单例（仅首次调用生效）
    public static void init(Context context) {
        if (instance == null) {
            instance = new SpeechManager(context);
            SpeechService.getInstance(context);
        }
    }

    public static void speak(String text) {
        if (instance == null) {
            throw new RuntimeException("Please do initialization first");
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // 将换行替换为空格并去除首尾空白
        final String txt = text.replace('\r', ' ').replace('\n', ' ').trim();

        // Text made only of line breaks and spaces is empty after trimming and is dropped here.
        if (TextUtils.isEmpty(txt)) {
            return;
        }

        // 检查当前应该使用哪个输出设备
        boolean speakerOutput = AppPreferences.getTtsOutputDevice(instance.appContext) == 2;
        UIManager uiManager = UIManager.peekInstance();

        // && binds tighter than ||, so the PCM path is taken when a UIManager exists and either
        // speakerOutput holds with playback support, or music is ready. E.g. speakerOutput false
        // but isMusicReady true still synthesizes to PCM.
        if (uiManager != null && (speakerOutput && uiManager.isPlaybackSupported() || uiManager.isMusicReady())) {
            // 合成语音数据并交给 UIManager 播放
            SpeechService speechService = SpeechService.peekInstance();
            if (speechService != null) {
                speechService.synthesizeSpeech(txt, uiManager::playPcmData);
            }
        } else {
            // 直接通过 SpeechService 朗读
            SpeechService speechService = SpeechService.peekInstance();
            if (speechService != null) {
                speechService.speakText(txt);
            }
        }
    }

    public static SpeechManager getInstance() {
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 当TTS相关配置发生变化时，重新应用语音参数
        if ("key_text_translation_language".equals(key) ||
            "key_tts_speed".equals(key) ||
            "key_tts_pitch".equals(key) ||
            "key_tts_volume".equals(key) ||
            "key_azure_tts_speaker".equals(key) ||
            "key_iflytek_tts_speaker".equals(key)) {
            int ttsSpeed = AppPreferences.getTtsSpeed(appContext);
            int ttsPitch = AppPreferences.getTtsPitch(appContext);
            int ttsVolume = AppPreferences.getTtsVolume(appContext);
            SpeechService.getInstance(appContext).applyVoiceParams(ttsSpeed, ttsPitch, ttsVolume);
        }
    }
}
