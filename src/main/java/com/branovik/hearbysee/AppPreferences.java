/*
 * Static accessors over the app's default SharedPreferences. Most getters read one key and fall
 * back to a built-in default, and every setter writes one key with commit. Choice-style settings
 * are kept as decimal strings and parsed to int on read: the languages, speech engine, output
 * device, accessory type and font size. The debug DOA values are parsed leniently and fall back on
 * bad input. Some switches are gated by FeatureFlags and read false while their flag is off. The
 * speech configuration is read back by Base64-decoding the stored text and decrypting it through
 * AESUtils.
 */
package com.branovik.hearbysee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.branovik.hearbysee.util.AESUtils;

/**
 * Lint would suggest apply() over commit(). The suppression keeps commit(), which blocks the
 * calling thread until the preferences file is written and returns only then.
 */
@SuppressLint("ApplySharedPref")
public class AppPreferences {
    /**
     * Deployment values: the backend address and the key requests are signed with. A run points
     * them at its own server and key; the defaults are the values the app was built with.
     */
    public static String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_server_url", "http://203.0.113.10:8080/hearbysee/v1/");
    }

    /** The cloud speech token and synthesis services and the translator, as the app was built with. */
    public static String getSpeechTokenUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_token_url", "https://eastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken");
    }

    public static String getSpeechTtsUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_tts_url", "https://eastasia.tts.speech.microsoft.com/cognitiveservices/v1");
    }

    public static String getTranslatorUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_translator_url", "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0");
    }

    /** The address whose HTTP 200 tells that the internet is reached. */
    public static String getInternetProbeUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_internet_probe_url", "http://www.163.com");
    }

    /** The backend's RSA public key that requests are sealed with. */
    public static String getServerPublicKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_server_public_key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSFCGZYgBASDVyq97yxfuIjP/Q2fhd5Udvl+y5pw3VkU7xTwYpDjGWEobqJ/9so9T6pX0APzJ34ZhKXikQWEb6BiehKLvL+/6rAxP0G9X1Tbn75QvGj7rdxkH9ypuohBqBuqv7fCVRszY2Gc4Ic8yUjhs3d7vM38O/aHe8FUr9HQIDAQAB");
    }

    public static String getRsaPrivateKey(Context context) {
        // Returned as an opaque string, with no decoding or checking here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_rsa_private_key", "YOUR_RSA_PRIVATE_KEY");
    }

    /**
     * The value is stored as a decimal string and parsed, so nothing stored yields 0. Text that is
     * not a decimal integer makes Integer.parseInt throw NumberFormatException, which reaches the
     * caller. The other string-backed int getters below follow the same pattern with their own
     * defaults.
     */
    public static int getTextTranslationLanguage(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_text_translation_language", Integer.toString(0));
        if (key == null) {
            key = Integer.toString(0);
        }
        return Integer.parseInt(key);
    }

    public static long getUseTime(Context context) {
        // Read with getLong, so the key must hold a long; nothing stored gives 0. setUseTime
        // writes the same key.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_use_time", 0);
    }

    public static String getUserId(Context context) {
        // Returns null until setUserId has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_userid", null);
    }

    public static int getSpeechRecognitionLanguage(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_recognition_language", Integer.toString(0));
        if (key == null) {
            key = Integer.toString(0);
        }
        return Integer.parseInt(key);
    }

    public static int getSpeechTranslationLanguage(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_translation_language", Integer.toString(0));
        if (key == null) {
            key = Integer.toString(0);
        }
        return Integer.parseInt(key);
    }

    public static int getTextInputLanguage(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_text_input_language", Integer.toString(0));
        if (key == null) {
            key = Integer.toString(0);
        }
        return Integer.parseInt(key);
    }

    public static int getTtsOutputDevice(Context context) {
        // With nothing stored this returns 2.
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_tts_output_device", Integer.toString(2));
        if (key == null) {
            key = Integer.toString(1);
        }
        return Integer.parseInt(key);
    }

    public static int getSpeechEngine(Context context) {
        // With nothing stored this returns 1, the value isDefaultSpeechEngine treats as the
        // default engine.
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_engine", Integer.toString(1));
        if (key == null) {
            key = Integer.toString(1);
        }
        return Integer.parseInt(key);
    }

    public static int getAccessoryType(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_accessory_type", Integer.toString(0));
        if (key == null) {
            key = Integer.toString(0);
        }
        return Integer.parseInt(key);
    }

    public static String getLastDevice(Context context) {
        // Returns null when no device has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device", null);
    }

    public static long getRemainUseTime(Context context) {
        // Nothing stored gives 0; setRemainUseTime writes this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_remain_use_time", 0);
    }

    public static boolean isAccessoryTouchPanelEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_accessory_enable_touch_panel", false);
    }

    public static boolean isAccessoryShowArrow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_accessory_show_arrow", true);
    }

    public static boolean isHostAudioInputMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_host_audio_input_mode", false);
    }

    /**
     * The raw stored string is compared with "1" without parsing. For plainly written decimals it
     * agrees with getSpeechEngine() == 1: nothing stored or "1" gives true, and "0" gives false.
     */
    public static boolean isDefaultSpeechEngine(Context context) {
        String defaultValue = Integer.toString(1);
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_speech_engine", defaultValue);
        if (key == null) {
            key = defaultValue;
        }
        return defaultValue.equals(key);
    }

    public static boolean isDisplaysTranslation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_displays_translation", false);
    }

    public static boolean isUsePhoneMic(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_use_phone_mic", true);
    }

    public static boolean isFocusMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_focus_mode", false);
    }

    public static boolean isReplyMessageFromGlasses(Context context) {
        // REPLY_MESSAGE_ENABLED follows BASE_FEATURES_ENABLED, which is false. So this returns
        // false without reading the stored value.
        if (!FeatureFlags.REPLY_MESSAGE_ENABLED)
            return false;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_reply_message_from_glasses", false);
    }

    public static boolean isShowNotification(Context context) {
        // The gate is REPLY_MESSAGE_ENABLED, currently false, so the stored choice is not
        // consulted.
        if (!FeatureFlags.REPLY_MESSAGE_ENABLED)
            return false;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_show_notification", false);
    }

    public static boolean isTouchArea(Context context) {
        // TOUCH_AREA_ENABLED follows NOTIFICATION_ENABLED, which follows REPLY_MESSAGE_ENABLED and
        // then BASE_FEATURES_ENABLED. All of these are false, so this returns false.
        if (!FeatureFlags.TOUCH_AREA_ENABLED)
            return false;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_touch_area", false);
    }

    public static boolean isSpeechLanguageDifferent(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = Integer.toString(0);
        // The two stored strings are compared directly, without parsing. With neither set, both
        // read "0" and the result is false; recognition "3" with translation "0" gives true.
        return !TextUtils.equals(sp.getString("key_speech_recognition_language", defaultValue), sp.getString("key_speech_translation_language", defaultValue));
    }

    public static boolean isUseTimeOver(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_use_time_over", false);
    }

    public static String getSupportedLanguageCode(Context context, int index) {
        // Positional lookup in a resource array. An index below 0 or past the end throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.all_support_language_codes)[index];
    }

    public static void setRemainUseTime(Context context, long remainUseTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_remain_use_time", remainUseTime).commit();
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * strong reference or callbacks stop.
     */
    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The string is stored exactly as given. getAzureSpeechConfig expects URL-safe, unpadded
     * Base64 of AES-encrypted bytes. Anything else later reads back as an empty string.
     */
    public static void setAzureSpeechConfig(Context context, String config) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_azure_speech_config", config).commit();
    }

    public static void setHostAudioInputMode(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_host_audio_input_mode", value).commit();
    }

    public static boolean isDebugLowSampleRate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_low_sample_rate", false);
    }

    public static void setUseTime(Context context, long useTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_use_time", useTime).commit();
    }

    /**
     * This needs the same listener instance that was registered.
     */
    public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void setAzureTtsSpeaker(Context context, String speaker) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_azure_tts_speaker", speaker).commit();
    }

    public static void setUseTimeOver(Context context, boolean isUseTimeOver) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_use_time_over", isUseTimeOver).commit();
    }

    public static boolean isDebugDisableOtg(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_disable_otg", false);
    }

    public static void setUserId(Context context, String userId) {
        // Builds the editor step by step, with the same synchronous commit as the other setters.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("key_userid", userId);
        editor.commit();
    }

    public static boolean isDebugDumpAsrText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_dump_asr_text", false);
    }

    public static boolean isDebugDumpAudioData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_dump_audio_data", false);
    }

    /**
     * Stored as text. Empty or non-numeric text falls back to 1024: "512" gives 512, while "abc"
     * or "" gives 1024.
     */
    public static int getDebugDoaDc(Context context) {
        String dcStr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_debug_doa_dc", "1024");
        if (TextUtils.isEmpty(dcStr))
            return 1024;
        try {
            return Integer.parseInt(dcStr);
        } catch (NumberFormatException e) {
            return 1024;
        }
    }

    /**
     * Same lenient parse as getDebugDoaDc but as a float. "36" gives 36.0f, "12.5" gives 12.5f,
     * and "x" gives 36.0f.
     */
    public static float getDebugDoaGain(Context context) {
        String gainStr = PreferenceManager.getDefaultSharedPreferences(context).getString("key_debug_doa_gain", "36");
        if (TextUtils.isEmpty(gainStr))
            return 36.0f;
        try {
            return Float.parseFloat(gainStr);
        } catch (NumberFormatException e) {
            return 36.0f;
        }
    }

    public static boolean isDebugShowDoaArrow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_debug_show_doa_arrow", false);
    }

    /**
     * The Rect is used as a holder for four independent margins, not as coordinates, so its
     * width() and height() carry no meaning. Nothing stored gives (32, 9, 32, 9).
     */
    public static Rect getAccessoryDisplayMargin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int left = sp.getInt("key_accessory_display_margin_left", 32);
        int top = sp.getInt("key_accessory_display_margin_top", 9);
        int right = sp.getInt("key_accessory_display_margin_right", 32);
        int bottom = sp.getInt("key_accessory_display_margin_bottom", 9);
        return new Rect(left, top, right, bottom);
    }

    public static int getAccessoryFontSize(Context context) {
        // String-backed like the language settings, with default "2". Non-numeric text throws
        // NumberFormatException.
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_accessory_font_size", "2");
        if (key == null) {
            key = "2";
        }
        return Integer.parseInt(key);
    }

    public static String getAzureSpeechConfig(Context context) {
        // Nothing stored, an empty decode or decrypt result, or any exception all yield "".
        // Callers therefore cannot tell a missing config from an unreadable one.
        String base64 = PreferenceManager.getDefaultSharedPreferences(context).getString("key_azure_speech_config", "");
        if (TextUtils.isEmpty(base64)) {
            return "";
        }
        try {
            // A malformed string makes Base64.decode throw IllegalArgumentException, which the
            // catch below turns into "".
            byte[] encryptedBytes = Base64.decode(base64, Base64.NO_PADDING | Base64.URL_SAFE);
            if (encryptedBytes == null || encryptedBytes.length == 0) {
                return "";
            }
            byte[] decryptedBytes = AESUtils.decrypt(encryptedBytes);
            if (decryptedBytes == null || decryptedBytes.length == 0) {
                return "";
            }
            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            return new String(decryptedBytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getGlassesBrightness(Context context) {
        // Stored as an int with default 2, unlike the string-backed choice settings.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_glasses_brightness", 2);
    }

    public static String getIflytekAccentLanguage(Context context) {
        // An empty string means no accent has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_accent_language", "");
    }

    public static String getIflytekRecognitionLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_recognition_language", "zh_cn");
    }

    public static String getIflytekTtsSpeaker(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_iflytek_tts_speaker", "xiaoyan");
    }

    public static String getAzureTtsSpeaker(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_azure_tts_speaker", "Microsoft Server Speech Text to Speech Voice (zh-CN, HuihuiRUS)");
    }

    /**
     * Pitch, speed and volume are stored as ints, with defaults 50, 50 and 100. A string stored
     * under these keys would make getInt throw ClassCastException.
     */
    public static int getTtsPitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_pitch", 50);
    }

    public static int getTtsSpeed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_speed", 50);
    }

    public static int getTtsVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_tts_volume", 100);
    }
}
