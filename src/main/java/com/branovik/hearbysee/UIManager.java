/*
 * Connects a Bluetooth SPP link to the glasses with the speech pipeline and the on-screen
 * callbacks, as one process-wide object. Outgoing commands are text starting with "#@!~" and
 * ending in a newline, sent through SppClient.onPlainText; onCommand parses the commands that come
 * back, which can send an SMS, switch remote audio input mode or turn the arrow view. Audio given
 * to onDataReady goes to a registered sink when one is set, otherwise to the active SeeCallbacks,
 * and recognition results are shown on that callback and saved as EventRecord entries.
 * startService and stopService bracket a running period; between them a preference listener, an
 * SMS content observer, a notification receiver and a 1.5-second traffic sampler are live. The
 * static sActiveCallback/sNextCallback pair, guarded by sCallbackLock, holds the callback that
 * gets every display call and the one restored when it is released.
 */
package com.branovik.hearbysee;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Telephony;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.branovik.hearbysee.audio.WritableInputStream;
import com.branovik.hearbysee.bluetooth.CommandListener;
import com.branovik.hearbysee.bluetooth.SppClient;
import com.branovik.hearbysee.bluetooth.SppConnectStateChangeListener;
import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.speech.ServiceConfig;
import com.branovik.hearbysee.util.ContactsUtils;
import com.branovik.hearbysee.util.SmsUtils;
import com.branovik.hearbysee.view.ArrowView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives preference changes and accessory commands; the instance is a lazy singleton built only
 * through getInstance.
 */
public class UIManager implements SharedPreferences.OnSharedPreferenceChangeListener, CommandListener {
  private static final String ACTION_LOW_RATE_NETWORK = "RecognitionService.ACTION_LOW_RATE_NETWORK";
  @SuppressLint("StaticFieldLeak") private static UIManager sInstance;
  /**
   * Upload rate in KiB per second below which a traffic sample counts as slow, for example 20
   * KiB/s during speech counts as slow and 30 KiB/s does not.
   */
  private static final float VOICE_THRESHOLD = 26.0f;
  /**
   * Guards mAudioSinkSet and mAudioSink together, so that onDataReady never sees the flag and the
   * stream out of step.
   */
  private final Object mAudioSinkLock = new Object();
  Context mContext;
  private BroadcastReceiver mNotificationReceiver = new NotificationReceiver(this); //新通知Receiver
  private OnServiceConfigChangeListener mConfigListener;
  private FailureSoundPlayer mFailureSoundPlayer;
  private Handler mHandler;
  private Disposable mTrafficSubscription;
  private boolean mRemoteAudioMode;
  private com.branovik.hearbysee.view.FloatSeeView mFloatSeeView;
  private long mStartTime;
  private long mLastSampleTime;
  private long mLastTxBytes;
  private long mLastRxBytes;
  private boolean mSppConnected;
  private boolean mAudioSinkSet;
  private WritableInputStream mAudioSink;
  private String mDeviceName;
  private NetworkStatsManager mNetStatsManager;
  private ConnectivityManager mConnectivityManager;
  /**
   * Number of slow samples in a row during speech; the "low rate" broadcast fires only when it
   * reaches exactly 2, and it is set back to 0 on the first non-slow sample.
   */
  private AtomicInteger mLowRateNetworkCount;
  /**
   * Traffic ticks left in which a slow sample still counts; onDataReady sets it to 2 on each chunk
   * and every tick decrements it, so it goes below zero while no audio arrives.
   */
  private AtomicInteger mLowRateGraceCount;

  /**
   * The callback that receives every display call; it is read and replaced only while holding
   * sCallbackLock.
   */
  static volatile com.branovik.hearbysee.view.SeeCallbacks sActiveCallback;
  /**
   * The callback that releaseActiveCallback restores; together with sActiveCallback it forms a
   * two-level stack.
   */
  private static volatile com.branovik.hearbysee.view.SeeCallbacks sNextCallback;
  static final Object sCallbackLock = new Object();

  private FileOutputStream mDumpStream;

  // 第一包数据到达后开始屏幕显示
  private AtomicBoolean mIsSpeechStart = new AtomicBoolean(false);

  /**
   * Set by setPlaybackEnabled and read only by isMusicReady.
   */
  private boolean mIsPlaybackEnabled;

  private ArrowView mArrowView;

  private ContentObserver mContentObserver;
  /**
   * True between startService and stopService; onSharedPreferenceChanged touches the SMS observer
   * only while it is true.
   */
  private boolean mServiceEnabled;

  SppClient mSppClient;



  /**
   * A null callback, or the one already active, changes nothing. Otherwise a showing active
   * callback is hidden first, then moved to sNextCallback so that releaseActiveCallback can bring
   * it back. Only one earlier callback is kept: setting A, then B, then C leaves C active and B
   * next, and A is lost.
   */
  public static void setActiveCallback(final com.branovik.hearbysee.view.SeeCallbacks callback) {
    if (callback != null) {
      synchronized (sCallbackLock) {
        if (sActiveCallback == callback) {
          return;
        }
        if (sActiveCallback != null && sActiveCallback.isShowing()) {
          sActiveCallback.hideAll();
        }
        sNextCallback = sActiveCallback;
        sActiveCallback = callback;
      }
    }
  }

  void logError(Throwable e) {
    Log.w("DBug", "[UIManager]", e);
  }

  void logInfo(String msg) {
    Log.i("DBug", "[UIManager] " + msg);
  }

  private UIManager(Context context) {
    mContext = context;
    // The Handler uses the main looper, so every Runnable posted here (speech-start activation,
    // broadcasts, delayed connect sync) runs on the UI thread.
    mHandler = new Handler(mContext.getMainLooper());
    mLowRateNetworkCount = new AtomicInteger(0);
    mLowRateGraceCount = new AtomicInteger(0);
    mConnectivityManager = (ConnectivityManager) mContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    mNetStatsManager = (NetworkStatsManager) mContext
        .getSystemService(Context.NETWORK_STATS_SERVICE);
    mFailureSoundPlayer = new FailureSoundPlayer(mContext);

    // The floating view is created only when this flag is true; otherwise mFloatSeeView stays
    // null, and startService later stores that null as the active or next callback.
    if (FeatureFlags.DEFAULT_OFF) {
      //浮动框
      mFloatSeeView = new com.branovik.hearbysee.view.FloatSeeView(context);

    }
  }

  /**
   * Returns null until getInstance has run once; it never creates the instance.
   */
  public static UIManager peekInstance() {
    return sInstance;
  }

  /**
   * The first call creates the instance with the application context, so the singleton does not
   * hold on to an Activity; later calls ignore their argument.
   */
  @Keep
  public static UIManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new UIManager(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Builds a config from the saved recognition and translation languages; onCommand and the state
   * handlers build the same pair when they restore normal recognition.
   */
  @Keep
  public static ServiceConfig getServiceConfig(Context context) {
    return new ServiceConfig(AppPreferences.getSpeechRecognitionLanguage(context),
        AppPreferences.getSpeechTranslationLanguage(context));
  }

  @Keep
  public static String getLastConnectedDevice(Context context) {
    return AppPreferences.getLastDevice(context);
  }

  /**
   * Hides the active callback if it is showing, then promotes sNextCallback and refreshes it if it
   * is not already visible. When there is no next callback the active slot is cleared, so later
   * display calls are dropped until a new callback is set.
   */
  public static void releaseActiveCallback() {
    synchronized (sCallbackLock) {
      if (sActiveCallback != null && sActiveCallback.isShowing()) {
        sActiveCallback.hideAll();
      }
      if (sNextCallback != null) {
        sActiveCallback = sNextCallback;
        if (sActiveCallback != null && !sActiveCallback.isShowing()) {
          sActiveCallback.refresh();
        }
        sNextCallback = null;
      } else {
        sActiveCallback = null;
      }
    }
  }

  /**
   * Turning the listener component off and then on again makes the system bind to the notification
   * listener service again; DONT_KILL_APP keeps this process running through both changes.
   */
  private void rebindNotificationListener() {
    logInfo("Rebind NotificationListener");
    ComponentName componentName = new ComponentName(mContext,
        LocalNotificationListenerService.class);
    // We just need to call EnabledAndDisabled our component to make the system rebind.
    PackageManager packageManager = mContext.getPackageManager();
    packageManager.setComponentEnabledSetting(componentName,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
    packageManager.setComponentEnabledSetting(componentName,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  /**
   * Does nothing while notifications are turned off in preferences. On API 23 and up it rebinds
   * the listener only when notification policy access has been granted, and otherwise only logs.
   * It then always registers a new observer and does not check for an existing one, so the
   * preference path checks mContentObserver == null before calling it.
   */
  private void startSmsObserver() {

    if (!AppPreferences.isShowNotification(mContext)) {
      return;
    }
    // Check the Notification Policy before listening to notifications
    NotificationManager notificationManager = (NotificationManager) mContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!notificationManager.isNotificationPolicyAccessGranted()) {
        logInfo(" ==> Check Notification Policy");
      } else {
        rebindNotificationListener();
      }
    }

    // The second argument true in the registration below also reports changes to URIs under the
    // SMS content URI.
    mContentObserver = new SmsObserver(this, mHandler);

    mContext.getContentResolver().registerContentObserver(
        Telephony.Sms.CONTENT_URI, true, mContentObserver);

  }

  /**
   * Safe to call repeatedly: the null check and the reset to null make a second call do nothing.
   */
  private void stopSmsObserver() {
    if (mContentObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mContentObserver);
      mContentObserver = null;
    }
  }

  @Keep
  public interface OnServiceConfigChangeListener {
    void onServiceConfigChange(ServiceConfig config);
  }

  /**
   * Sends the accessory display settings as one "#@!~UICFG:" command. The margin goes out as a
   * JSON array in the order left, top, right, bottom, for example "margin":[10,20,10,20]. It is
   * sent again on connect and whenever any accessory preference changes.
   */
  private void sendUiConfig() {
    try {
      final JSONObject json = new JSONObject();
      json.put("fontSize", AppPreferences.getAccessoryFontSize(mContext));
      json.put("touchPanel", AppPreferences.isAccessoryTouchPanelEnabled(mContext));
      json.put("showArrow", AppPreferences.isAccessoryShowArrow(mContext));
      final Rect margin = AppPreferences.getAccessoryDisplayMargin(mContext);
      final JSONArray marginJson = new JSONArray();
      marginJson.put(margin.left);
      marginJson.put(margin.top);
      marginJson.put(margin.right);
      marginJson.put(margin.bottom);
      json.put("margin", marginJson);

      if (mSppClient != null) {
        // Nothing is sent when no client is set yet, and the settings are not queued; the connect
        // sync sends them again.
        mSppClient.onPlainText("#@!~UICFG:" + json.toString() + "\n");
      }
    } catch (JSONException e){
      logError(e);
    }
  }

  /**
   * The event code is passed through as a decimal number, for example 3 becomes
   * "#@!~TOUCH.EVENT:3\n".
   */
  public void sendTouchEvent(int arg){
    if (mSppClient != null){
      String cmdEvent = "#@!~TOUCH.EVENT:" + arg + "\n";
      mSppClient.onPlainText(cmdEvent);
    }
  }

  public void setAudioSink(WritableInputStream audioSink) {
    synchronized (mAudioSinkLock) {
      mAudioSinkSet = true;
      mAudioSink = audioSink;
    }
  }

  public void setArrowView(ArrowView arrowView){
    mArrowView = arrowView;
  }

  /**
   * A null name is sent as an empty string, which is what startPlayback sends.
   */
  public void startMusic(String fileName){
    if (mSppClient != null){
      fileName = (fileName == null) ? "" : fileName;
      mSppClient.onPlainText("#@!~START.Music.Play:" + fileName + "\n");
    }
  }

  public void sendTextMessage(String destination, String content){
    if (mSppClient != null){
      mSppClient.onOutgoingText(destination, content);
    }
  }

  public void setPlaybackEnabled(boolean enabled) {
    mIsPlaybackEnabled = enabled;
  }

  public void playPcmData(byte[] data) {
    if (mSppClient != null) {
      mSppClient.playPCMData16K(data, 0, data.length);
    }
  }


  /**
   * A device name that is still null is stored as "", so the shown text begins with " - ". With a
   * device name "Glass" and the connected message it reads "Glass - " followed by that message.
   */
  void showStateMessage(int messageResId) {
    if (mDeviceName == null){
      mDeviceName = "";
    }
    final String message = mContext.getString(messageResId);
    synchronized (sCallbackLock) {
      if (sActiveCallback != null) {
        sActiveCallback.showText(mDeviceName + " - " + message);
      }
    }
  }

  /**
   * Needs all three: a client, a live connection and playback turned on through
   * setPlaybackEnabled.
   */
  public boolean isMusicReady() {
    if (mSppClient != null && mSppClient.isConnected() && mIsPlaybackEnabled) {
      return true;
    }
    return false;
  }

  /**
   * Without a connected client this reports false, without asking the client.
   */
  public boolean isPlaybackSupported() {
    if ((mSppClient != null) && mSppClient.isConnected()) {
      return mSppClient.isSupportPlayback();
    } else {
      return false;
    }
  }

  @Keep
  public boolean isSPPConnected() {
    return mSppConnected;
  }

  /**
   * Clearing the flag under the lock sends later audio from onDataReady back to the display
   * callback.
   */
  public void clearAudioSink() {
    synchronized (mAudioSinkLock) {
      mAudioSinkSet = false;
      mAudioSink = null;
    }
  }

  public void startPlayback() {
    startMusic("");
  }

  public void startVoicePlay(){
    if (mSppClient != null){
      mSppClient.onPlainText("#@!~V.PLAY:\n");
    }
  }

  /**
   * Handles text commands that arrive from the glasses; content must not be null, because the
   * startsWith branches call it directly. Unknown commands are ignored.
   */
  @Override
  public void onCommand(String content) {
    if ("#@!~HEARTBEAT".equals(content)) {
      // Ignore
    } else if ("#@!~RE.REC:".equals(content)) {
      logInfo("Restart recognition");
      if (mConfigListener != null) {
        mConfigListener.onServiceConfigChange(new ServiceConfig(
            AppPreferences.getSpeechRecognitionLanguage(mContext),
            AppPreferences.getSpeechTranslationLanguage(mContext)));
      }
    } else if (content.startsWith("#@!~REPLY:")) {
      int type;
      String address;
      String body;

      // The payload after the prefix must be a JSON object. Missing fields fall back to type -1
      // and empty strings, so only a payload with "type":1 and non-empty "to" and "text" sends an
      // SMS; something like {"type":2,...} is dropped without a log entry.
      try {
        final String reply = content.substring("#@!~REPLY:".length());
        final JSONObject json = new JSONObject(reply);
        type = json.optInt("type", -1);
        address = json.optString("to", "");
        body = json.optString("text", "");
        if (1 == type && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(body)) {
          SmsUtils.sendSms(mContext, address, body);
        }
      } catch (JSONException e) {
        logError(e);
      }
    } else if (content.startsWith("#@!~SEND.MSG:")) {
      int type;
      String address;
      String body;

      // Same parsing and the same rule as the REPLY branch: type 1 with non-empty "to" and "text"
      // sends an SMS, and a parse failure is only logged.
      try {
        final String reply = content.substring("#@!~SEND.MSG:".length());
        final JSONObject json = new JSONObject(reply);
        type = json.optInt("type", -1);
        address = json.optString("to", "");
        body = json.optString("text", "");
        if (1 == type && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(body)) {
          SmsUtils.sendSms(mContext, address, body);
        }
      } catch (JSONException e){
        logError(e);
      }
    } else if ("#@!~START.A.I:".equals(content)) {
      logInfo("Enter remote audio input mode");
      mRemoteAudioMode = true;
      if (mConfigListener != null) {
        // Remote audio input mode uses the text input language for both the recognition and
        // translation slots of the config; while the mode is on, onDataReady, onFinalResult and
        // onIntermediateResult ignore their input.
        mConfigListener.onServiceConfigChange(new ServiceConfig(AppPreferences.getTextInputLanguage(mContext),
            AppPreferences.getTextInputLanguage(mContext)));
      }
    } else if ("#@!~STOP.A.I:".equals(content)) {
      logInfo("Exit remote audio input mode");
      mRemoteAudioMode = false;
      if (mConfigListener != null) {
        // Leaving the mode rebuilds the normal recognition and translation config, the same as a
        // connection loss does.
        mConfigListener.onServiceConfigChange(new ServiceConfig(
            AppPreferences.getSpeechRecognitionLanguage(mContext),
            AppPreferences.getSpeechTranslationLanguage(mContext)));
      }
    } else if (content.startsWith("#@!~ANGLE:")) {
      // The rest of the command is parsed as a float, for example "#@!~ANGLE:45.5" turns the arrow
      // to 45.5; text that is not a number is skipped, and nothing is parsed while no arrow view
      // is set.
      final String angle = content.substring("#@!~ANGLE:".length());
      logInfo("Angle change: " + angle);
      if (mArrowView != null) {
        try {
          final float f = Float.parseFloat(angle);
          mArrowView.setAngle(f);
        } catch (NumberFormatException ignore) {

        }
      }

    }
  }

  /**
   * Returns false in remote audio mode and after feeding the display callback, and true only when
   * a sink has been registered, even if that sink is null. Only the flag and the stream decide
   * where audio goes; the display path also refreshes the low-rate grace counter.
   */
  @Keep
  public boolean onDataReady(byte[] data, int offset, int length, int rate) {
    if (mRemoteAudioMode) {
      return false;
    }
    //  保存音频文件
    if ((mDumpStream != null)) {
      try {
        mDumpStream.write(data, 0, length);
      } catch (IOException e) {
        logError(e);
      }
    }

    // While a sink is registered, audio goes only there and the display callback gets nothing.
    synchronized (mAudioSinkLock) {
      if (mAudioSinkSet) {
        if (mAudioSink != null) {

          // When a sink is set, any rate value other than 1 throws a RuntimeException, so the
          // caller receives the exception instead of a return value.
          if (rate != 1) {
            throw new RuntimeException("Not support audio config");
          }

          mAudioSink.write(data, offset, length);
        }
        return true;
      }
    }

    // compareAndSet lets only the first chunk after a final result post the activation; later
    // chunks skip it until onFinalResult sets the flag back to false.
    if (mIsSpeechStart.compareAndSet(false, true)) {
      mHandler.post(() -> {
        synchronized (sCallbackLock) {
          if (sActiveCallback != null) {
            sActiveCallback.setActive(true);
          }
        }
      });
    }
    // feedAudio runs on the caller's thread while holding sCallbackLock, so a slow callback also
    // holds up callback swaps and the traffic sampler's status update.
    synchronized (sCallbackLock) {
      if (sActiveCallback != null) {
        sActiveCallback.feedAudio(data, offset, length, rate);
      }
    }

    // Every displayed chunk gives the sampler two more ticks in which slow upload counts toward
    // the low-rate broadcast.
    mLowRateGraceCount.set(2);

    return false;
  }

  /**
   * The translation, when present, is shown before the source text, and then the screen is
   * cleared.
   */
  @Keep
  public void onFinalResult(String sourceText, String destText) {
    if (mRemoteAudioMode) {
      return;
    }
    synchronized (sCallbackLock) {
      if (sActiveCallback != null) {
        if (!TextUtils.isEmpty(destText)) {
          sActiveCallback.showRecognised(destText, true, true);
        }
        sActiveCallback.showRecognised(sourceText, true, false);
        sActiveCallback.clearScreen();
      }
    }
    // A translation is saved together with its source text; otherwise only a non-empty source text
    // is saved; when both are empty nothing is recorded.
    if (!TextUtils.isEmpty(destText)) {
      EventRecord.saveRecordWithAddressAndNote(System.currentTimeMillis(), true, sourceText,
          destText);
    } else if (!TextUtils.isEmpty(sourceText)) {
      EventRecord.saveRecordWithAddress(System.currentTimeMillis(), true, sourceText);
    }

    // Re-arms the speech-start activation for the next utterance's first audio chunk.
    mIsSpeechStart.set(false);

  }

  /**
   * Shows the same two lines as onFinalResult but does not clear the screen, save a record or
   * reset the speech-start flag.
   */
  @Keep
  public void onIntermediateResult(String sourceText, String destText) {
    if (mRemoteAudioMode) {
      return;
    }
    synchronized (sCallbackLock) {
      if (sActiveCallback != null) {
        if (!TextUtils.isEmpty(destText)) {
          sActiveCallback.showRecognised(destText, true, true);
        }
        sActiveCallback.showRecognised(sourceText, true, false);
      }
    }
  }

  /**
   * Sorts changed keys into groups: speech keys rebuild the service config, accessory display keys
   * resend the UI config, and the remaining keys each send one command or change one piece of
   * state.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if ("key_speech_engine".equals(key)
        || "key_speech_recognition_language".equals(key)
        || "key_speech_translation_language".equals(key)
        || "key_iflytek_recognition_language".equals(key)
        || "key_iflytek_accent_language".equals(key)) {
      if (mConfigListener != null) {
        mConfigListener.onServiceConfigChange(new ServiceConfig(
            AppPreferences.getSpeechRecognitionLanguage(mContext),
            AppPreferences.getSpeechTranslationLanguage(mContext)));
      }
    } else if ("key_accessory_font_size".equals(key)
        || "key_accessory_show_arrow".equals(key)
        || "key_accessory_enable_touch_panel".equals(key)
        || "key_accessory_display_margin_left".equals(key)
        || "key_accessory_display_margin_top".equals(key)
        || "key_accessory_display_margin_right".equals(key)
        || "key_accessory_display_margin_bottom".equals(key)) {
      // One "#@!~UICFG:" command carries all display settings, so any single change resends the
      // whole set.
      sendUiConfig();
    } else if ("key_last_device".equals(key)) {
      // The running service connects to the glasses just chosen.
      mContext.startService(new Intent(mContext, RecognitionService.class)
          .setAction("com.branovik.hearbysee.RecognitionService.ACTION_CONNECTED_DEVICE_CHANGED"));
    } else if ("key_glasses_brightness".equals(key)) {
      // The new brightness is sent straight away and not queued; the connect sync sends the saved
      // value again.
      if (mSppClient != null) {
        mSppClient
            .onPlainText("#@!~BRIGHTNESS:"
                + AppPreferences.getGlassesBrightness(mContext) + "\n");
      }
    } else if ("key_show_notification".equals(key)) {
      // Turning notifications on while the service runs checks the policy again and starts the SMS
      // observer only if none is registered; startSmsObserver itself repeats the policy check.
      // Turning them off stops the observer only while the service runs.
      if (AppPreferences.isShowNotification(mContext)) {
        if (mServiceEnabled) {
          NotificationManager notificationManager = (NotificationManager) mContext
              .getSystemService(Context.NOTIFICATION_SERVICE);
          if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
              logInfo(" ==> Check Notification Policy");
            } else {
              rebindNotificationListener();
            }
          }
          if (mContentObserver == null) {
            startSmsObserver();
          }
        }
      } else {
        if (mServiceEnabled) {
          stopSmsObserver();
        }
      }
    } else if ("key_focus_mode".equals(key)) {
      if (mSppClient != null) {
        final boolean focus = AppPreferences.isFocusMode(mContext);
        // The same mapping as in the connect sync: 90 when focus mode is on, Integer.MIN_VALUE
        // otherwise.
        final int beam = focus ? 90 : Integer.MIN_VALUE;
        mSppClient.onPlainText("#@!~BEAM.FORMER:" + beam + "\n");
      }
    } else if ("key_use_phone_mic".equals(key)) {
      // The client reads the microphone setting itself; nothing about it is passed here.
      if (mSppClient != null) {
        mSppClient.updateAudioSettings();
      }
    }
  }

  /**
   * The failure sound plays only when leaving a connected state, not on repeated non-connected
   * states. State 1 changes nothing and shows no message; any value not listed also falls through
   * with messageResId 0, so no message is shown.
   */
  @Keep
  public void onSppConnectStateChange(int state) {
    int messageResId = 0;
    switch (state) {
      case SppConnectStateChangeListener.STATE_NONE:
        if (mSppConnected) {
          if (mFailureSoundPlayer != null) {
            mFailureSoundPlayer.playFailureSound();
          }
        }
        mSppConnected = false;
        // A lost link also ends remote audio input mode and restores the normal recognition
        // config, because no stop command can arrive any more.
        if (mRemoteAudioMode) {
          mRemoteAudioMode = false;
          if (mConfigListener != null) {
            mConfigListener.onServiceConfigChange(new ServiceConfig(
                AppPreferences.getSpeechRecognitionLanguage(mContext),
                AppPreferences.getSpeechTranslationLanguage(mContext)));
          }
        }
        // Clearing the name makes showStateMessage show the idle text with an empty device name.
        mDeviceName = null;
        messageResId = R.string.state_idle;
        break;
      case SppConnectStateChangeListener.STATE_CONNECTED:
        mSppConnected = true;
        messageResId = R.string.state_connected;
        // The settings sync runs 2000 ms after the connect event on the main thread; mSppClient is
        // checked at that point, so a client removed in between gets nothing.
        mHandler.postDelayed(() -> {
          if (mSppClient != null) {
            final Locale locale = Locale.getDefault();
            logInfo("Sync Language: " + locale.getLanguage());
            mSppClient.onPlainText("#@!~LANGUAGE:" + locale.getLanguage()
                + "\n");

            mSppClient.onPlainText(
                "#@!~BRIGHTNESS:" + AppPreferences
                    .getGlassesBrightness(mContext)
                    + "\n");

            // The ATRACK value depends on this flag and, when it is set, on the debug
            // low-sample-rate preference.
            if (FeatureFlags.NOTIFICATION_ENABLED) {
              mSppClient.onPlainText("#@!~ATRACK:"
                  + (AppPreferences.isDebugLowSampleRate(mContext) ? 84 : 4)
                  + "\n");
            } else {
              mSppClient.onPlainText("#@!~ATRACK:"
                  + 1
                  + "\n");
            }

            final boolean focus = AppPreferences.isFocusMode(mContext);
            final int beam = focus ? 90 : Integer.MIN_VALUE;
            mSppClient.onPlainText("#@!~BEAM.FORMER:" + beam + "\n");

            mSppClient
                .onPlainText("#@!~OTG:" + (
                    AppPreferences
                        .isDebugDisableOtg(mContext) ? "0" : "1") + "\n");
            // Gain and DC values are joined with ";" in a single command.
            mSppClient.onPlainText(
                "#@!~DOA.CFG:"
                    + AppPreferences.getDebugDoaGain(mContext) + ";" + AppPreferences
                    .getDebugDoaDc(mContext)
                    + "\n");
            sendUiConfig();

            //  同步时间
            Calendar calendar = Calendar.getInstance();
            // Time sync sends the time zone ID and the epoch milliseconds, separated by ";".
            TimeZone timeZone = calendar.getTimeZone();
            final String cmdSyncTime = "#@!~SYNC.TIME:" + timeZone.getID()
                + ";" + calendar
                .getTimeInMillis() + "\n";
            mSppClient.onPlainText(cmdSyncTime);

            //  同步联系人
            if (AppPreferences.isReplyMessageFromGlasses(mContext)) {
              // Contacts are sent only when replying from the glasses is turned on and at least
              // one contact loads.
              final List<ContactsUtils.ContactInfo> contactInfoList = ContactsUtils.loadContacts(mContext);
              if ((contactInfoList != null) && (contactInfoList.size() > 0)) {
                String strJson = new Gson().toJson(contactInfoList);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gzip;
                try {
                  // The contact list is turned into Gson JSON, then GZIP-compressed, then Base64
                  // encoded with NO_WRAP so that the payload has no line break before the newline
                  // that ends the command.
                  gzip = new GZIPOutputStream(bos);
                  gzip.write(strJson.getBytes(StandardCharsets.UTF_8));
                  gzip.close();
                  final String cmdSyncContacts =
                      "#@!~SYNC.CONTACTS:" + Base64
                          .encodeToString(bos.toByteArray(), Base64.NO_WRAP)
                          + "\n";
                  mSppClient.onPlainText(cmdSyncContacts);
                } catch (IOException e) {
                }
              }
            }
          }
        }, 2000);
        break;
      // States 4 and 2 are handled alike: failure sound if it was connected, the connecting
      // message, and remote audio mode ended.
      case 4:
      case 2:
        if (mSppConnected) {
          if (mFailureSoundPlayer != null) {
            mFailureSoundPlayer.playFailureSound();
          }
        }
        messageResId = R.string.state_connecting;
        mSppConnected = false;
        if (mRemoteAudioMode) {
          mRemoteAudioMode = false;
          if (mConfigListener != null) {
            mConfigListener.onServiceConfigChange(new ServiceConfig(
                AppPreferences.getSpeechRecognitionLanguage(mContext),
                AppPreferences.getSpeechTranslationLanguage(mContext)));
          }
        }
        break;
      case 1:
        break;
    }
    // A zero ID means no message for this state.
    if (messageResId != 0) {
      showStateMessage(messageResId);
    }
  }

  /**
   * The stored name is used by the next showStateMessage call and is cleared again on STATE_NONE.
   */
  @Keep
  public void onUpdateDeviceName(String name) {
    mDeviceName = name;
  }

  //停止播放音乐
  public void stopMusicPlay(){
    if (mSppClient != null){
      mSppClient.onPlainText("#@!~STOP.Music.Play:\n");
    }
  }

  public void stopVoicePlay(){
    if (mSppClient != null){
      mSppClient.onPlainText("#@!~V.STOP:\n");
    }
  }

  /**
   * Only one listener is kept; a later call replaces it and null turns the config notifications
   * off.
   */
  @Keep
  public void setOnServiceConfigChangeListener(OnServiceConfigChangeListener listener) {
    mConfigListener = listener;
  }

  /**
   * Starts the running period: the preference listener, traffic sampler, SMS observer,
   * notification receiver and floating view callback. stopService undoes each of these and must be
   * called before startService is used again, or the sampler and receiver are registered twice.
   */
  @Keep
  public void startService(Service service) {
    mServiceEnabled = true;
    // stopService releases the player; a later start on this instance needs a new one.
    if (mFailureSoundPlayer == null) {
      mFailureSoundPlayer = new FailureSoundPlayer(mContext);
    }
    // From here on onSharedPreferenceChanged runs for every preference change until stopService
    // unregisters it.
    AppPreferences.registerPreferenceListener(mContext, this);
    // Zero byte counters make the first sampler tick store a baseline instead of computing a rate.
    mLastTxBytes = 0;
    mLastRxBytes = 0;
    mLowRateNetworkCount.set(0);
    mLowRateGraceCount.set(0);
    mStartTime = System.currentTimeMillis();
    // Ticks every 1500 ms on the io scheduler. Each tick reads the byte counters of the active
    // network, turns the change into KiB per second, reports it to the active callback, and
    // updates the low-rate counters.
    mTrafficSubscription = Observable.interval(1500L, TimeUnit.MILLISECONDS,
        Schedulers.io())
        .subscribe((Consumer<Long>) value -> {
          NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
          if (activeNetworkInfo != null) {
            if (ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) {
              try {
                long txBytes;
                long rxBytes;
                // On API 24 and up the network's summary since mStartTime is used; when it reports
                // zero in both directions the per-UID TrafficStats totals are used instead, and
                // older releases use only those.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  NetworkStats.Bucket bucket;
                  bucket = mNetStatsManager.querySummaryForUser(
                      ConnectivityManager.TYPE_WIFI, "", mStartTime, Long.MAX_VALUE);
                  txBytes = bucket.getTxBytes();
                  rxBytes = bucket.getRxBytes();
                  if ((txBytes == 0) && (rxBytes == 0)) {
                    int uid = android.os.Process.myUid();
                    txBytes = TrafficStats.getUidTxBytes(uid);
                    rxBytes = TrafficStats.getUidRxBytes(uid);
                  }
                } else {
                  int uid = android.os.Process.myUid();
                  txBytes = TrafficStats.getUidTxBytes(uid);
                  rxBytes = TrafficStats.getUidRxBytes(uid);
                }

                // The rate is computed only when both earlier counters are non-zero; otherwise
                // this sample becomes the baseline.
                if ((mLastTxBytes != 0) && (mLastRxBytes != 0)) {
                  float deltaTx = txBytes - mLastTxBytes;
                  float deltaRx = rxBytes - mLastRxBytes;
                  // Bytes times 1000 divided by elapsed milliseconds divided by 1024 gives KiB per
                  // second: 30720 bytes over 1500 ms is 20 KiB/s, which is below VOICE_THRESHOLD.
                  float tx =
                      deltaTx * 1000 / (System.currentTimeMillis() - mLastSampleTime) / 1024;
                  float rx =
                      deltaRx * 1000 / (System.currentTimeMillis() - mLastSampleTime) / 1024;
                  synchronized (sCallbackLock) {
                    if (sActiveCallback != null) {
                      sActiveCallback.setStatus((int) tx, (int) rx);
                    }
                  }
                  mLastTxBytes = txBytes;
                  mLastRxBytes = rxBytes;
                  mLastSampleTime = System.currentTimeMillis();
                  // A sample counts as slow only while grace ticks remain from recent audio.
                  // Example: audio keeps grace at 2; a tick at 10 KiB/s makes the count 1 and the
                  // next slow tick makes it 2, sending status 1 once; a third slow tick makes 3
                  // and sends nothing more.
                  if (mLowRateGraceCount.getAndDecrement() > 0 && (tx < VOICE_THRESHOLD)) {
                    if (mLowRateNetworkCount.incrementAndGet() == 2) {
                      logInfo("Low rate network");
                      mHandler.post(() -> {
                        final Intent lowRateNetworkIntent = new Intent(
                            ACTION_LOW_RATE_NETWORK);
                        lowRateNetworkIntent.putExtra("status", 1);
                        lowRateNetworkIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.sendBroadcast(lowRateNetworkIntent);
                      });
                    }
                  } else {
                    // A fast sample, or a tick with no grace left, sends status 0 only if slow
                    // samples had been counted, then resets the count; with no earlier slow
                    // samples nothing is sent.
                    if (mLowRateNetworkCount.get() > 0) {
                      logInfo("Reset low rate network");
                      mHandler.post(() -> {
                        final Intent lowRateNetworkIntent = new Intent(
                            ACTION_LOW_RATE_NETWORK);
                        lowRateNetworkIntent.putExtra("status", 0);
                        lowRateNetworkIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.sendBroadcast(lowRateNetworkIntent);
                      });
                    }
                    mLowRateNetworkCount.set(0);
                  }
                } else {
                  mLastTxBytes = txBytes;
                  mLastRxBytes = rxBytes;
                  mLastSampleTime = System.currentTimeMillis();
                }
              } catch (SecurityException e) {
                logInfo("SecurityException: Get WiFi network usage");
              } catch (RemoteException e) {
                logError(e);
              }
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
              try {
                long txBytes;
                long rxBytes;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  NetworkStats.Bucket bucket;
                  bucket = mNetStatsManager.querySummaryForUser(
                      ConnectivityManager.TYPE_MOBILE, "", mStartTime, Long.MAX_VALUE);
                  txBytes = bucket.getTxBytes();
                  rxBytes = bucket.getRxBytes();
                  if ((txBytes == 0) && (rxBytes == 0)) {
                    int uid = android.os.Process.myUid();
                    txBytes = TrafficStats.getUidTxBytes(uid);
                    rxBytes = TrafficStats.getUidRxBytes(uid);
                  }
                } else {
                  int uid = android.os.Process.myUid();
                  txBytes = TrafficStats.getUidTxBytes(uid);
                  rxBytes = TrafficStats.getUidRxBytes(uid);
                }

                if ((mLastTxBytes != 0) && (mLastRxBytes != 0)) {
                  float deltaTx = txBytes - mLastTxBytes;
                  float deltaRx = rxBytes - mLastRxBytes;
                  float tx =
                      deltaTx * 1000 / (System.currentTimeMillis() - mLastSampleTime) / 1024;
                  float rx =
                      deltaRx * 1000 / (System.currentTimeMillis() - mLastSampleTime) / 1024;
                  synchronized (sCallbackLock) {
                    if (sActiveCallback != null) {
                      sActiveCallback.setStatus((int) tx, (int) rx);
                    }
                  }
                  mLastTxBytes = txBytes;
                  mLastRxBytes = rxBytes;
                  mLastSampleTime = System.currentTimeMillis();
                  if (mLowRateGraceCount.getAndDecrement() > 0 && (tx < VOICE_THRESHOLD)) {
                    if (mLowRateNetworkCount.incrementAndGet() == 2) {
                      logInfo("Low rate network");
                      mHandler.post(() -> {
                        final Intent lowRateNetworkIntent = new Intent(
                            ACTION_LOW_RATE_NETWORK);
                        lowRateNetworkIntent.putExtra("status", 1);
                        lowRateNetworkIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.sendBroadcast(lowRateNetworkIntent);
                      });
                    }
                  } else {
                    if (mLowRateNetworkCount.get() > 0) {
                      logInfo("Reset low rate network");
                      mHandler.post(() -> {
                        final Intent lowRateNetworkIntent = new Intent(
                            ACTION_LOW_RATE_NETWORK);
                        lowRateNetworkIntent.putExtra("status", 0);
                        lowRateNetworkIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.sendBroadcast(lowRateNetworkIntent);
                      });
                    }
                    mLowRateNetworkCount.set(0);
                  }
                } else {
                  mLastTxBytes = txBytes;
                  mLastRxBytes = rxBytes;
                  mLastSampleTime = System.currentTimeMillis();
                }
              } catch (SecurityException e) {
                logInfo("SecurityException: Get mobile network usage");
              } catch (RemoteException e) {
                logError(e);
              }
            } else {
              logInfo("Unknown network type");
            }
          } else {
            logInfo("No active network");
          }
        });
    // The observer starts only if notifications are turned on in preferences.
    startSmsObserver();  //启动短信监听

    // Register Notification Receiver
    mContext.registerReceiver(mNotificationReceiver, new IntentFilter(
        "com.branovik.hearbysee.LocalNotificationListenerService.ACTION_NEW_NOTIFICATION"));
    // If no callback is active the floating view becomes active with nothing queued behind it;
    // otherwise it is queued as the next callback, so releasing the current one brings it up.
    synchronized (sCallbackLock) {
      if (sActiveCallback == null) {
        sActiveCallback = mFloatSeeView;
        sNextCallback = null;
      } else {
        sNextCallback = mFloatSeeView;
      }
    }
    // After one second, the floating view is refreshed only if it is still the active callback and
    // not already showing.
    if (FeatureFlags.DEFAULT_OFF) {
      mHandler.postDelayed(() -> {
        synchronized (sCallbackLock) {
          if ((mFloatSeeView == sActiveCallback) && !mFloatSeeView.isShowing()) {
            mFloatSeeView.refresh();
          }
        }
      }, 1000);
    }
  }

  /**
   * Ends the running period set up by startService.
   */
  @Keep
  public void stopService(Service service) {
    mServiceEnabled = false;
    AppPreferences.unregisterPreferenceListener(mContext, this);

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // this call needs a preceding startService.
    mContext.unregisterReceiver(mNotificationReceiver);   // Unregister receiver

    stopSmsObserver();

    // Only hides the active callback; the sActiveCallback and sNextCallback slots keep their
    // values.
    synchronized (sCallbackLock) {
      if (sActiveCallback != null) {
        sActiveCallback.hideAll();
      }
    }

    // Disposing stops further ticks; setting the field to null lets a later startService create a
    // new subscription.
    if (mTrafficSubscription != null) {
      mTrafficSubscription.dispose();
      mTrafficSubscription = null;
    }
    // The player is released and set to null, which is why startService creates a new one when it
    // is null.
    if (mFailureSoundPlayer != null) {
      mFailureSoundPlayer.release();
      mFailureSoundPlayer = null;
    }

    if (mDumpStream != null) {
      try {
        mDumpStream.close();
      } catch (IOException e) {
        logError(e);
      }
      mDumpStream = null;
    }
  }

  /**
   * Every command method reads this field each time, so swapping or clearing the client takes
   * effect on the next call, including the delayed connect sync.
   */
  @Keep
  public void updateSppClient(SppClient sppClient) {
    mSppClient = sppClient;
  }

  @Keep
  public void useTimeResult(String result){
    Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
  }
}
