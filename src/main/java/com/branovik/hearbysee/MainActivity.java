/*
 * Hosts the main recognition screen. onCreate applies the saved UI language, builds the views,
 * starts internet and network watchers, registers three broadcast receivers and requests missing
 * permissions. Each onResume restarts through SplashActivity if the speech-translation setting
 * changed; otherwise it refreshes the view and sends an encrypted usage request. The reply in
 * onResult may store a recognizer key and start RecognitionService. The static connected and
 * internetAvailable flags, plus noService and lowRate, feed refreshNetworkStatus. NormalSeeView
 * audio callbacks drive SpeechRecognitionController and pass its text to SpeechManager to be
 * spoken.
 */
package com.branovik.hearbysee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.c.EventRecord;
import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.http.AESUtil;
import com.branovik.hearbysee.http.HttpManager;
import com.branovik.hearbysee.http.RsaCrypto;
import com.branovik.hearbysee.http.ThemeDataType;
import com.branovik.hearbysee.settings.SettingsActivity;
import com.branovik.hearbysee.view.ArrowView;
import com.branovik.hearbysee.view.AudioInputView;
import com.branovik.hearbysee.view.NetworkSpeedView;
import com.branovik.hearbysee.view.NormalSeeView;
import com.branovik.hearbysee.view.TerminalScreenView;
import com.pgyersdk.update.PgyUpdateManager;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NormalSeeView.AudioInputListener, HttpManager.ResultListener {

    Context context;
    /**
     * Static; set by the main-thread subscriber of the internet watcher in onCreate and read by
     * refreshNetworkStatus.
     */
    public static boolean internetAvailable;
    /**
     * Set from the network-connectivity watcher; when false, refreshNetworkStatus shows the
     * lost-network banner regardless of the other flags.
     */
    public static boolean connected;
    /**
     * Read by refreshNetworkStatus, which checks noService before lowRate.
     */
    boolean noService;
    boolean lowRate;
    ArrowView arrowView;
    private CompositeDisposable disposables;
    private NormalSeeView seeView;
    private TerminalScreenView terminalView;
    private SpeechRecognitionController audioController;
    private NetworkSpeedView statusIconView;
    private TextView networkStatusView;
    /**
     * Speech-translation setting captured in onCreate; onResume compares it with the current value
     * to decide whether to restart the activity.
     */
    private int configVersion;
    /**
     * The three receivers are registered in onCreate and unregistered in onDestroy, so they stay
     * active for the whole activity lifetime.
     */
    private BroadcastReceiver noServiceReceiver = new NoServiceReceiver(this);
    private BroadcastReceiver deviceStateReceiver = new DeviceStateReceiver(this);
    private BroadcastReceiver lowRateReceiver = new LowRateReceiver(this);
    /**
     * Main-looper handler used by onResume to post pendingTask after 300 ms.
     */
    Handler handler;

    // 根据传入的 language/country 生成 Locale
    private Context applyLocale(Context context, String currentLanguage,
                                     String currentCountry) {
        // Maps language and country to a Locale. zh with CN gives simplified Chinese and zh alone
        // gives plain Chinese. en with US gives Locale.US and fr with FR gives Locale.FRANCE. Any
        // other language falls back to the device default. The change goes into this context's
        // resources through updateConfiguration, and the same context is returned.
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        final Locale locale;

        if ("zh".equals(currentLanguage)) {
            if ("CN".equals(currentCountry)) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.CHINESE;
            }
        } else if ("en".equals(currentLanguage)) {
            if ("US".equals(currentCountry)) {
                locale = Locale.US;
            } else {
                locale = Locale.ENGLISH;
            }
        } else if ("fr".equals(currentLanguage)) {
            if ("FR".equals(currentCountry)) {
                locale = Locale.FRANCE;
            } else {
                locale = Locale.FRENCH;
            }
        } else {
            // 其他语言：使用系统默认
            locale = Locale.getDefault();
        }
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }

    @Override
    public void onBackPressed() {
        // Back stops RecognitionService and moves the task to the background instead of finishing
        // the activity.
        stopRecognitionService();
        moveTaskToBack(true);
    }

    void logMessage(String message) {
        Log.i("DBug", "[MainActivity] " + message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the clear-screen item is handled here; every item is still passed on to the
        // superclass.
        if (item.getItemId() == R.id.menu_clear_screen) {
            seeView.clearTerminal();
        }
        return super.onContextItemSelected(item);
    }

    private void checkForUpdate() {
        // Registers an update check that forces the update and disallows retry; the outcome goes
        // to UpdateCheckListener.
        PgyUpdateManager.Builder builder = new PgyUpdateManager.Builder();
        builder.setForced(true);
        builder.setUserCanRetry(false);
        builder.setDeleteHistroyApk(false);
        builder.setUpdateManagerListener(new UpdateCheckListener(this));
        builder.register();
    }

    private void submitUsageRequest() {
        // Registers this activity as the HttpManager result listener, so the reply arrives in
        // onResult under command 6.
        HttpManager.getInstance().setResultListener( MainActivity.this);
        JSONObject jb = new JSONObject();
        // A fresh random AES key for each request is embedded in the RSA-encrypted payload and is
        // also passed to requestByCommand.
        String aesKey = AESUtil.generateRandomKey();
        String encryptToBase64;
        try {
            jb.put("userId", getLoggedInUserId());
            jb.put("engineType", AppPreferences.getSpeechEngine( MainActivity.this));
            // Logged before aesKey is added, so the key itself never reaches the log.
            logMessage(jb.toString());
            jb.put("aesKey", aesKey);
            // Any failure while building or encrypting the payload, including getLoggedInUserId
            // throwing, leaves encryptToBase64 null, and then no request is sent.
            encryptToBase64 = RsaCrypto.encryptWithPublicKey(jb.toString().getBytes(),
                    AppPreferences.getServerPublicKey(this));
        } catch (Exception e) {
            e.printStackTrace();
            encryptToBase64 = null;
        }

        if (encryptToBase64 != null) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("data", encryptToBase64);
                // The request body holds the base64 ciphertext and a signature over that
                // ciphertext from RsaCrypto.signMd5 using the stored private key.
                jsonObject.put("sign", RsaCrypto.signMd5(encryptToBase64, AppPreferences.getRsaPrivateKey(this)));
                HttpManager.getInstance().requestByCommand((byte) 6, jsonObject.toString(), aesKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getLoggedInUserId() {
        // Takes the name of the first EngineRecord whose level is 1. If no such record exists,
        // get(0) throws, and submitUsageRequest catches that.
        RealmQuery<EngineRecord> realmQuery = RealmManager.getRealm().where(EngineRecord.class);
        realmQuery.equalTo("level", 1);
        List<EngineRecord> users = realmQuery.findAll();
        String name = users.get(0).getName();
        return name;
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("onCreate");
        checkForUpdate();
        handler = new Handler(getMainLooper());
        // 使用 SPF 获取当前语言
        configVersion = AppPreferences.getSpeechTranslationLanguage(this);
        String currentLanguage = AppPreferences.getSupportedLanguageCode(this, configVersion);
        logMessage("UI Language: " + currentLanguage);

        String language = "";
        String country = "";

        // A two-character code sets only the language. A code longer than three characters splits
        // at fixed positions, e.g. "zh-CN" gives language "zh" and country "CN". An empty code or
        // one of exactly three characters leaves both empty, so applyLocale falls back to the
        // device default.
        if (!TextUtils.isEmpty(currentLanguage)) {
            if (currentLanguage.length() == 2) {
                language = currentLanguage;
            } else if (currentLanguage.length() > 3) {
                language = currentLanguage.substring(0, 2);
                country = currentLanguage.substring(3);
            }
        }
        // Applied before setContentView, so the layout inflated below resolves resources for the
        // chosen locale.
        applyLocale(this, language, country);
        context = this;
        View serviceView = LayoutInflater.from( MainActivity.this).inflate(R.layout.activity_main, null);

        setContentView( serviceView);

        audioController = new SpeechRecognitionController( MainActivity.this);

        this.networkStatusView = findViewById(R.id.network_status_view);

        this.seeView = findViewById(R.id.normal_see_view);
        // Start and end of audio input are reported back through the listener methods at the end
        // of this class.
        this.seeView.setAudioInputListener(this);
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_exit);
            actionBar.setDisplayShowTitleEnabled(false);

            this.statusIconView = new NetworkSpeedView( MainActivity.this);
            // Icon size is 32 scaled pixels. E.g. at scaledDensity 2.0, DIMEN is 64, the custom
            // view is 192 by 64 px and the end margin is 16 px.
            float density = getResources().getDisplayMetrics().scaledDensity;
            final int DIMEN = (int) (32 * density);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(DIMEN * 3, DIMEN, Gravity.END);
            layoutParams.setMarginEnd(DIMEN / 4);
            actionBar.setCustomView(statusIconView, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);

            this.seeView.setStatusImageView(this.statusIconView);
        }

        this.arrowView = findViewById(R.id.doa_arrow_view);
        arrowView.setVisibility(View.GONE);

        this.terminalView = findViewById(R.id.recognised_result_view);
        // A long press opens the context menu built in onCreateContextMenu, whose clear-screen
        // item empties the terminal.
        this.terminalView.setOnItemLongClickListener((parent, view, position, id) -> {
            parent.showContextMenu();
            return true;
        });

        registerForContextMenu(this.terminalView);

        // Collects both connectivity subscriptions so onDestroy can dispose of them together.
        this.disposables = new CompositeDisposable();
        com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.Builder settingsBuilder =
                com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.builder();
        // The probe URL comes from preferences. Its port is set only when the URL names one;
        // otherwise the builder's default port applies.
        Uri probe = Uri.parse(AppPreferences.getInternetProbeUrl(this));
        settingsBuilder.host(probe.toString());
        if (probe.getPort() > 0) {
            settingsBuilder.port(probe.getPort());
        }
        // The URL is probed every 15 s with a 5 s timeout, and the walled-garden strategy counts
        // the internet as available only on an HTTP 200 response.
        settingsBuilder.timeout(5000);
        settingsBuilder.httpResponse(200);
        settingsBuilder.strategy(new com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy());
        settingsBuilder.interval(15000);
        // Probing runs on an io thread and results are observed on the main thread, so the banner
        // is updated from the UI thread.
        Disposable disposable = com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork.observeInternetConnectivity(settingsBuilder.build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) isAvailable -> {
                    logMessage("InternetConnectivity: " + isAvailable);
                    MainActivity.internetAvailable = isAvailable;
                    refreshNetworkStatus();
                });
        this.disposables.add(disposable);

        // Tracks whether any network is up, as opposed to whether the probe URL answers; both
        // streams call refreshNetworkStatus.
        disposable = com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<com.github.pwittchen.reactivenetwork.library.rx2.Connectivity>) connectivity -> {
                    logMessage("NetworkConnectivity: " + connectivity.available());
                    MainActivity.connected = connectivity.available();
                    refreshNetworkStatus();
                });
        this.disposables.add(disposable);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_NO_SERVICE");
        registerReceiver(this.noServiceReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.branovik.hearbysee.RecognitionService.ACTION_DEVICE_STATE_CHANGED");
        registerReceiver(this.deviceStateReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("RecognitionService.ACTION_LOW_RATE_NETWORK");
        registerReceiver(this.lowRateReceiver, filter);

        // 检查运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionList = new ArrayList<>();

            permissionList.add(Manifest.permission.INTERNET);
            permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
            permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
            permissionList.add(Manifest.permission.WAKE_LOCK);
            // FOREGROUND_SERVICE is requested only from API 28 on, where it exists.
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                permissionList.add(Manifest.permission.FOREGROUND_SERVICE);
            }

            String[] variables = permissionList.toArray(new String[] {});
            // A single missing permission causes the whole list to be requested again with code
            // 1000.
            boolean missingPermission = false;
            for (String permission : variables) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermission = true;
                    break;
                }
            }
            if (missingPermission) {
                requestPermissions(variables, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial in the result shows a toast and finishes the activity; the request code
        // is not checked. An empty result array leaves the activity running.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this.context, getString(R.string.app_permission_error), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.clear_screen, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        logMessage("onDestroy");
        // clear() disposes both connectivity subscriptions, and the three receivers are
        // unregistered to match their registrations in onCreate.
        this.disposables.clear();
        this.disposables = null;
        unregisterReceiver(this.noServiceReceiver);
        unregisterReceiver(this.deviceStateReceiver);
        unregisterReceiver(this.lowRateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_history) {
            Intent intent = new Intent(this, HistoryActivity.class);
            this.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            stopRecognitionService();
            moveTaskToBack(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording is paused while the activity is in the background and resumed in onResume.
        BuiltinAudioRecorder.getInstance().pause();
        this.seeView.hideAll();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 比较语言配置
        int newVoiceConfig = AppPreferences.getSpeechTranslationLanguage(this);
        if (this.configVersion != newVoiceConfig) {
            // A changed setting starts SplashActivity in a new task and finishes this activity,
            // skipping the rest of onResume.
            logMessage("Restart");
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            finish();
            return;
        }

        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get 1 to 12; e.g. March gives 2 + 1 = 3.
        int month = rightNow.get(Calendar.MONTH) + 1;
        int dayOfMonth = rightNow.get(Calendar.DATE);

        logMessage("year=" + year + ",month=" + month + ",day=" + dayOfMonth);

        // When there is no EventRecord row for today's date, the terminal is cleared before the
        // refresh.
        RealmQuery<EventRecord> query = RealmManager.getRealm().where(EventRecord.class);
        query.equalTo("year", year);
        query = query.and();
        query.equalTo("month", month);
        query = query.and();
        query.equalTo("day", dayOfMonth);

        List<EventRecord> records = query.findAll();
        if (records.size() < 1) {
            this.seeView.clearTerminal();
        }
        this.seeView.refresh();
        // Every resume sends a new usage request; whether RecognitionService starts depends on the
        // reply in onResult.
        submitUsageRequest();

        refreshNetworkStatus();
        // pendingTask runs 300 ms later on the main looper.
        this.handler.postDelayed(this.pendingTask, 300L);
        
        // 尝试恢复录音
        try {
            BuiltinAudioRecorder.getInstance().resume();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, this.getString(R.string.hint_open_recorder_fail), Toast.LENGTH_LONG).show();
        }
        this.seeView.clearCommonWords();
    }

    final void refreshNetworkStatus() {
        // Precedence: no connection, then no internet, then no service, then low rate. E.g.
        // connected with internet and both flags false leaves sb empty, so the banner is hidden
        // and given the ok color.
        StringBuilder sb = new StringBuilder();
        int color = 0;
        if (connected) {
            if (!MainActivity.internetAvailable) {
                sb.append(getString(R.string.network_connected_no_internet));
                color = getColor(R.color.network_bad);
            } else if (this.noService) {
                sb.append(getString(R.string.network_no_service));
                color = getColor(R.color.network_bad);
            } else if (this.lowRate) {
                sb.append(getString(R.string.network_low_rate));
                color = getColor(R.color.network_bad);
            } else {
                color = getColor(R.color.network_ok);
            }
        } else {
            sb.append(getString(R.string.network_lost));
            color = getColor(R.color.network_lost);
        }
        if (sb.length() > 0) {
            this.networkStatusView.setText(sb.toString());
            this.networkStatusView.setBackgroundColor(color);
            networkStatusView.setVisibility(android.view.View.VISIBLE);
        } else {
            this.networkStatusView.setBackgroundColor(color);
            networkStatusView.setVisibility(android.view.View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage("onStart");
        // The view receives UIManager callbacks only between onStart and onStop.
        UIManager.setActiveCallback(this.seeView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("onStop");
        UIManager.releaseActiveCallback();
    }

    private void startRecognitionService() {
        // Once usage time is marked over, the service is not started and a toast is shown instead.
        if (AppPreferences.isUseTimeOver( this)) {
            Toast.makeText( MainActivity.this,  MainActivity.this.getResources().getString(R.string.hint_used_time), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        // An explicit component intent; stopRecognitionService names the same component, so the
        // two calls pair up.
        intent.setComponent(new ComponentName("com.branovik.hearbysee", "com.branovik.hearbysee.RecognitionService"));
        startService(intent);
    }

    final void stopRecognitionService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.branovik.hearbysee", "com.branovik.hearbysee.RecognitionService"));
        stopService(intent);
    }

    @Override
    public void onResult(byte commandId, ThemeDataType.ErrorMsg timeResponse, String data, Bitmap bitmap) {
        // A null response is ignored; only command 6, the usage request, is handled.
        if (timeResponse == null) {
            return;
        }
        switch (commandId) {
            case 6:
                // Code "1" takes the success path, where the key and remainTime are read from
                // data. A missing key only prints its stack trace and leaves the key null. A
                // missing remainTime jumps to the catch, which clears the stored key.
                if ("1".equals(timeResponse.code)) {
                    String cognitiveServiceKey = null;
                    try {
                        cognitiveServiceKey = new JSONObject(data).getString("key");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        long useTime = new JSONObject(data).getLong("remainTime");

                        // With the default engine, the received key is stored even when null, and
                        // a null or empty key then ends here with a toast.
                        if (AppPreferences.isDefaultSpeechEngine(this)) {
                            AppPreferences.setAzureSpeechConfig(this, cognitiveServiceKey);
                        }
                        if (AppPreferences.isDefaultSpeechEngine(this) && TextUtils.isEmpty(cognitiveServiceKey)) {
                            Toast.makeText(this, getResources().getString(R.string.hint_missing_key), Toast.LENGTH_LONG).show();
                        } else {
                            // A remainTime below 1 (e.g. 0) marks usage time over. A positive
                            // value clears that mark, initializes speech and starts the service.
                            if (useTime < 1) {
                                logMessage("时间超长提示");
                                Toast.makeText(this, getResources().getString(R.string.hint_used_time), Toast.LENGTH_LONG).show();
                                AppPreferences.setUseTimeOver(this, true);
                            } else {
                                if (AppPreferences.isUseTimeOver(this)) {
                                    AppPreferences.setUseTimeOver(this, false);
                                }
                                SpeechManager.init(this);
                                startRecognitionService();
                                seeView.setActive(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppPreferences.setAzureSpeechConfig(this, null);
                    }
                } else {
                    logMessage("isAzure = " + AppPreferences.isDefaultSpeechEngine(this));
                    logMessage("getRemainUseTime = " + AppPreferences.getRemainUseTime(this));

                    // On any other code the stored key is cleared. The service still starts when a
                    // non-default engine has positive remaining time; otherwise the server message
                    // and code are shown in a toast.
                    AppPreferences.setAzureSpeechConfig(this, null);
                    if (AppPreferences.isDefaultSpeechEngine(this) || AppPreferences.getRemainUseTime(this) <= 0) {
                        Toast.makeText(this, timeResponse.msg + "," + getResources().getString(R.string.hint_error_code) + timeResponse.code, Toast.LENGTH_LONG).show();
                    } else {
                        SpeechManager.init(this);
                        startRecognitionService();
                        seeView.setActive(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAudioInputStart(AudioInputView view) {
        this.logMessage("onStartAudioInput");
        // Begins recognition into the view passed in by NormalSeeView.
        this.audioController.start(view);
    }

    @Override
    public void onAudioInputCancel() {
        this.logMessage("onStopAudioInput");
        // The controller is released before its source and translated text are read, so those
        // getters must still return the last results after release.
        this.audioController.release();
        String textToSpeak; // 要语音合成的文本
        // In translation mode both texts are shown and the translation is spoken; otherwise only
        // the source text is shown and spoken. SpeechManager.speak throws unless
        // SpeechManager.init ran earlier, as onResult does on its starting paths.
        if (audioController.isTranslationMode()) {
            this.seeView.submitText(this.audioController.getSourceText(), this.audioController.getTranslatedText());
            textToSpeak =  this.audioController.getTranslatedText();
        } else {
            this.seeView.submitSpoken(this.audioController.getSourceText());
            textToSpeak =  this.audioController.getSourceText();
        }
        SpeechManager.speak(textToSpeak);
    }

    @Override
    public void onAudioInputEnd() {
        this.logMessage("onCancelAudioInput");
        // Releases the controller without submitting or speaking anything.
        this.audioController.release();
    }

    /**
     * Initialized when the activity object is constructed, so it already exists when onResume
     * posts it.
     */
    Runnable pendingTask = new PendingTaskRunnable(this);
}
