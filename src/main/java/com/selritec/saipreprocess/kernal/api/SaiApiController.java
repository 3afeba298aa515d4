/*
 * Wraps the native saiAPI_wrap SDK: public methods forward commands to it, and the inner
 * SessionService receives its callbacks on SDK threads. Callbacks are filtered by the current
 * dialog id, turned into HandleMsg codes and posted to a main-looper Handler, which calls the
 * SaiApiEventListener on the main thread. Audio frames go to the SaiApiDataListener instead. Calls
 * must come in the order initSystem, then startService, then commands; until the service runs,
 * most commands do nothing or post UNINITIALIZED_OR_UNSTARTED. A wakeup sets the dialog id, resets
 * the error count and restarts the timeout timer.
 */
package com.selritec.saipreprocess.kernal.api;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selritec.saipreprocess.client.vessel.LedMode;
import com.selritec.saipreprocess.client.vessel.VoipPattern;
import com.selritec.saipreprocess.error.ErrorCode;
import com.selritec.saipreprocess.error.ErrorMessage;
import com.selritec.saipreprocess.kernal.entity.AsrEvent;
import com.selritec.saipreprocess.kernal.entity.AsrInfo;
import com.selritec.saipreprocess.kernal.entity.VadEvent;
import com.selritec.saipreprocess.kernal.entity.WakeupEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.sytario.commnpkg.DirectorBaseMsg;
import org.sytario.commnpkg.saiAPI_wrap;

/**
 * {@link saiAPI_wrap}类的统一管理，完成SDK的调用。
 */
public final class SaiApiController {

    private static final String TAG = "SelriTec";

    /**
     * This threshold is passed to init_system on every initialization and cannot be changed at run
     * time.
     */
    private static final float WAKE_UP_THRESHOLD_VALUE = 0.25f;

    private SaiApiEventListener saiApiEventListener;
    private SaiApiDataListener saiApiDataListener;
    private AsrDataRunnable asrDataRunnable;
    /**
     * One instance is reused for every wake-word frame. get_ivw_data sets its data and runs it
     * directly, so the listener runs on the SDK callback thread.
     */
    private IvwDataRunnable ivwDataRunnable;
    /**
     * Only setVoipPattern creates this, and only while the service runs; each such call replaces
     * it. get_voip_data fills it and runs it on the callback thread.
     */
    private VoipDataRunnable voipDataRunnable;
    /**
     * Counts down the idle time after a wakeup. Each initSystem replaces it, each wakeup restarts
     * it and setDormancy cancels it.
     */
    private TimeoutTimer timeoutTimer;
    /**
     * A single worker thread with an unbounded queue, so ASR frames leave the SDK callback thread
     * in arrival order. The idle thread ends after 5 seconds.
     */
    private ThreadPoolExecutor threadPool;

    private SessionService sessionService;// SAI项目中的各种数据会回调到此，SDK调用的重要入口
    private saiAPI_wrap saiAPIWrap;// SDK底层接口，可完成功能调用

    /**
     * Every net event's id is compared with this field, and an event from any older dialog is
     * dropped.
     */
    private volatile String dialogId = ""; // The dialog id for current session, updated when wakeup is triggered.
    /**
     * VAD end events and error events both increment this count.
     */
    private volatile int eventCount; // The count of events in current session; only the first one reports an error. Reset to 0 when wakeup is triggered.
    /**
     * These flags are written only inside synchronized methods, but the unsynchronized commands
     * and getters read them without the lock.
     */
    private boolean isServiceStarted = false;
    private boolean isInitSuccess = false;

    private AsrInfo asrInfo = new AsrInfo();

    // 主线程句柄，用于消息处理
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // With no event listener set, nothing is dispatched, so messages posted before
            // setSaiApiEventListener are lost.
            if (saiApiEventListener == null) return false;
            switch (msg.what) {
                case CodeConstants.HandleMsg.MSG_ERROR:
                    saiApiEventListener.onError((ErrorMessage) msg.obj);
                    break;
                case CodeConstants.HandleMsg.MSG_SYSTEM_INIT_SUCCESS:// 系统初始化完成
                    saiApiEventListener.onSystemInitSuccess();
                    break;
                case CodeConstants.HandleMsg.MSG_SERVICE_START_SUCCESS:// 服务启动调用完成
                    saiApiEventListener.onServiceStartSuccess();
                    break;
                case CodeConstants.HandleMsg.MSG_WAKEUP:// service唤醒（说明：本地识别有唤醒词出现）
                    WakeupEvent wakeup = (WakeupEvent) msg.obj;
                    // The WakeupEvent carries the id copied at wakeup time, so the listener gets
                    // the dialog that was woken even if another wakeup followed.
                    saiApiEventListener.onWakeup(wakeup.getDialogId(), wakeup.getAngle(), wakeup.isUserSet());
                    break;
                case CodeConstants.HandleMsg.MSG_WAKEUP_UNABLE_DETERMINE_ANGLE:
                    WakeupEvent wakeupWithoutAngle = (WakeupEvent) msg.obj;
                    saiApiEventListener.onWakeupUnableDetermineAngle(wakeupWithoutAngle.getDialogId(), wakeupWithoutAngle.isUserSet());
                    break;
                case CodeConstants.HandleMsg.MSG_VAD_BEGIN:// vad开头检测(说明：此状态是向上层提供检测状态)
                    // This reads the dialogId field at delivery time, not the message object,
                    // because get_one_shot_flag sends MSG_VAD_BEGIN with no object.
                    saiApiEventListener.onVadBegin(dialogId);
                    break;
                case CodeConstants.HandleMsg.MSG_VAD_END:// vad结尾检测
                    VadEvent vadEnd = (VadEvent) msg.obj;
                    saiApiEventListener.onVadEnd(vadEnd.getDialogId());
                    break;
                case CodeConstants.HandleMsg.MSG_DETECT_VAD_END_TIMEOUT:
                    saiApiEventListener.onDetectVadEndTimeout();
                    break;
                case CodeConstants.HandleMsg.MSG_NO_SPEECH_DETECTED:
                    VadEvent noSpeech = (VadEvent) msg.obj;
                    saiApiEventListener.onNoSpeechDetected(noSpeech.getDialogId());
                    break;
                case CodeConstants.HandleMsg.MSG_RECEIVE_ASR_RESULT:// 返回识别结果
                    AsrEvent asrEvent = (AsrEvent) msg.obj;
                    saiApiEventListener.onReceiveAsrResult(asrEvent.getDialogId(), asrEvent.getText());
                    break;
                case CodeConstants.HandleMsg.MSG_ONE_SHOT_STATUS:
                    // obj is an autoboxed Integer from get_one_shot_flag, either 0 or 1 here.
                    saiApiEventListener.onOneshotStatus((int) msg.obj);
                    break;
                case CodeConstants.HandleMsg.MSG_VP_STATUS:
                    // The value is the one-shot status that triggered the message, which in the
                    // shown code is always 6.
                    saiApiEventListener.onVoicePrintRegStatus((int) msg.obj);
                    break;
                case CodeConstants.HandleMsg.MSG_FEED_BACK_ASR_DATA_INFO:
                    AsrInfo info = (AsrInfo) msg.obj;
                    saiApiEventListener.feedbackAsrDataInfo(info.getDialogId(), info.getDataLen());
                    break;
            }
            // Returning false lets Handler.handleMessage run next, which does nothing because the
            // Handler is not subclassed.
            return false;
        }
    });
    /**
     * Counts ASR callbacks for the debug log only. It is incremented on the SDK callback thread
     * and never reset.
     */
    int frame = 0;

    /**
     * 初始化数据处理线程
     */
    private void createDataRunnable() {
        // The IVW runnable must exist before the SDK can call get_ivw_data, so initSystem runs
        // this before initSaiSystem registers the service.
        asrDataRunnable = new AsrDataRunnable();
        ivwDataRunnable = new IvwDataRunnable();
    }

    /**
     * 初始化SAI系统
     */
    private void initSaiSystem(String machineSN, String company) {
        // The service and wrapper objects are kept across terminateSystem, so a later initSystem
        // registers the same callback object again.
        if (sessionService == null)
            sessionService = new SessionService();
        if (saiAPIWrap == null)
            saiAPIWrap = new saiAPI_wrap();
        // From this call on, the SDK holds sessionService and can deliver callbacks.
        int errorCode = saiAPIWrap.init_system(machineSN, WAKE_UP_THRESHOLD_VALUE, company, sessionService);
        if (errorCode != 0) {
            // isInitSuccess stays false, so the next initSystem tries the whole setup again,
            // including a new pool.
            handleError(errorCode, "Sai system initialization failed.");
        } else {
            isInitSuccess = true;
            handleMessage(CodeConstants.HandleMsg.MSG_SYSTEM_INIT_SUCCESS, null);
        }
        Log.d(TAG, "version = " + saiAPIWrap.get_version());
    }

    /**
     * Clear the current dialog id.
     */
    private void clearDialogId() {
        // After this, events that carry the old id no longer match and are dropped until the next
        // wakeup.
        dialogId = "";
    }

    /**
     * Send an error message.
     */
    private void handleError(int errorCode, String errorMessage) {
        handleMessage(CodeConstants.HandleMsg.MSG_ERROR, new ErrorMessage(errorCode, errorMessage));
    }

    /**
     * Call this method to post a message through handler.
     */
    private synchronized void handleMessage(int what, Object obj) {
        // Message.obtain takes a Message from the shared pool. obj stays null when none is given,
        // and the handler cases for those codes read nothing from it.
        Message msg = Message.obtain();
        msg.what = what;
        if (obj != null)
            msg.obj = obj;
        // Delivery happens later on the main thread, so event listener callbacks run there and not
        // on the SDK thread that produced the event.
        handler.sendMessage(msg);
    }

    /**
     * Handle start error. Start errors are not reported.
     */
    private void handleStartError(int errorCode) {
    }

    /**
     * Handle start success event.
     */
    private void handleStartServiceSuccess() {
        isServiceStarted = true;
        handleMessage(CodeConstants.HandleMsg.MSG_SERVICE_START_SUCCESS, null);
    }

    /**
     * 处理用户开口信息（即VAD小尾巴）
     *
     * @param beginOrEnd 状态：0x01-vad开始，0x02-vad结束，0x03-开头超时
     */
    private void handleVadEvent(String dialogId, int beginOrEnd) {
        // Events from any other dialog are dropped, for example a late VAD end from a dialog that
        // a newer wakeup has replaced.
        if (!this.dialogId.equals(dialogId)) {
            return;
        }
        switch (beginOrEnd) {
            case CodeConstants.Vad.VAD_EVENT_BEGIN:// 开口事件
                // Only the id string is attached here, but the handler case reads the field and
                // ignores the object.
                handleMessage(CodeConstants.HandleMsg.MSG_VAD_BEGIN, dialogId);
                break;
            case CodeConstants.Vad.VAD_EVENT_END:// 结束事件
                // A VAD end counts toward eventCount, so a later error in the same dialog is
                // suppressed by handleErrorEvent.
                eventCount++;
                VadEvent vadEnd = new VadEvent();
                vadEnd.updateEvent(dialogId, beginOrEnd);
                handleMessage(CodeConstants.HandleMsg.MSG_VAD_END, vadEnd);
                break;
            case CodeConstants.Vad.VAD_EVENT_BEGIN_TIMEOUT:
                VadEvent noSpeech = new VadEvent();
                noSpeech.updateEvent(dialogId, beginOrEnd);
                // A begin timeout means speech never began, so the listener receives it as
                // onNoSpeechDetected.
                handleMessage(CodeConstants.HandleMsg.MSG_NO_SPEECH_DETECTED, noSpeech);
                break;
        }
    }

    /**
     * 异常事件
     */
    private void handleErrorEvent(String dialogId, int errorCode) {
        if (!this.dialogId.equals(dialogId)) return;
        // Pre-increment means the first event after a wakeup makes eventCount 1 and passes, while
        // a second makes it 2 and is dropped. For example, VAD end followed by an error reports
        // only the VAD end.
        if (++eventCount > 1) return;
        int code;
        String msg;

        switch (errorCode) {
            case CodeConstants.Error.ERROR_EVENT_ASR_ENGINE_ERROR:
                code = ErrorCode.ASR_ENGINE_ERROR;
                msg = "asr engine error.";
                break;
            case CodeConstants.Error.ERROR_EVENT_BAD_REQUEST:
                code = ErrorCode.BAD_REQUEST;
                msg = "bad request.";
                break;
            case CodeConstants.Error.ERROR_EVENT_SERVER_ERROR:
                code = ErrorCode.SERVER_ERROR;
                msg = "server error.";
                break;
            default:
                code = ErrorCode.NET_UNDEFINED_CODE_ERROR;
                // The raw native code stays in the text; for example, code 7 gives "other
                // error.error code = 7".
                msg = "other error.error code = " + errorCode;
                break;
        }
        handleError(code, msg);
    }

    /**
     * 语音识别结果
     *
     * @param dialogId Session id
     * @param text     Recognition text
     */
    private void handleAsrEvent(String dialogId, String text) {
        if (!this.dialogId.equals(dialogId)) return;
        // All whitespace is removed, so " hello world " becomes "helloworld". Null or empty text
        // is sent as an empty string, so the listener never receives null.
        if (!TextUtils.isEmpty(text))
            text = text.replaceAll("\\s*", "");
        else text = "";
        AsrEvent asrEvent = new AsrEvent();
        asrEvent.updateEvent(dialogId, text);
        handleMessage(CodeConstants.HandleMsg.MSG_RECEIVE_ASR_RESULT, asrEvent);
    }

    public synchronized void initSystem(String machineSN, String configName, long sleepTime) {
        // The timer is replaced on every call, even when already initialized, so a new sleepTime
        // takes effect. The old one is cancelled first, so it can post no timeout.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new TimeoutTimer(sleepTime);
        // If the system is already initialized, only the success message is posted again, and the
        // existing pool and SDK state are kept.
        if (!isInitSuccess) {
            if (!TextUtils.isEmpty(machineSN)) {
                // The pool and runnables are created before initSaiSystem because the
                // SessionService callbacks use them.
                threadPool = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                threadPool.allowCoreThreadTimeOut(true); // 可释放核心线程
                createDataRunnable();
                initSaiSystem(machineSN, configName);
            } else {
                // TextUtils.isEmpty is true for both null and empty, so either fails here without
                // touching the SDK.
                handleError(ErrorCode.EMPTY_MACHINE_SN, "Please fill in the correct MachineSN.");
            }
        } else {
            handleMessage(CodeConstants.HandleMsg.MSG_SYSTEM_INIT_SUCCESS, null);
        }
    }

    public synchronized void startService() {
        if (isInitSuccess) {
            if (!isServiceStarted) {
                int  errorCode = saiAPIWrap.start_service();
                Log.d(TAG, "startService: startCode = " + errorCode);
                // A non-zero start code goes to handleStartError, which posts nothing, so the
                // listener gets no callback at all.
                if (errorCode != 0)
                    handleStartError(errorCode);
                else
                    handleStartServiceSuccess();
            } else {
                // If the service is already running, success is reported again without calling the
                // SDK, so callers still get onServiceStartSuccess.
                handleStartServiceSuccess();
            }
        } else {
            handleError(ErrorCode.SYSTEM_NOT_INITIALIZED, "System is not initialized.");
        }
    }

    public synchronized void stopService() {
        Log.d(TAG, "active thread count = " + (threadPool != null ? threadPool.getActiveCount() : 0));
        if (isServiceStarted) {
            int stopCode = saiAPIWrap.stop_service();
            Log.i(TAG, "stopService: stopCode = " + stopCode);
            // The flag is cleared even when stop_service returns non-zero; the code is only
            // logged.
            isServiceStarted = false;
        }
    }

    public synchronized void terminateSystem() {
        if (threadPool != null && !threadPool.isShutdown()) {
            // shutdownNow drops queued ASR frames, and any later execute throws
            // RejectedExecutionException, which get_asr_data catches.
            threadPool.shutdownNow();
        }
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (isInitSuccess) {
            isInitSuccess = false;
            // A terminated system runs no service; the next startService starts it again.
            isServiceStarted = false;
            saiAPIWrap.terminate_system();
        }
        Log.d(TAG, "terminateSystem: isServiceStarted = " + isServiceStarted + " isInitSuccess = " + isInitSuccess);
    }

    public synchronized void setDormancy(boolean clearDialogId) {
        if (isServiceStarted) {
            // Returns the SDK to the non-woken state and cancels the countdown, so no
            // MSG_DETECT_VAD_END_TIMEOUT follows.
            saiAPIWrap.set_unwakeup_status();
            timeoutTimer.cancel();
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }
        // When requested, the id is cleared whether or not the service runs.
        if (clearDialogId) clearDialogId();
    }

    public String getClientId() {
        // Returns an empty string without calling the SDK while the service is stopped.
        return isServiceStarted ? saiAPIWrap.get_client_id() : "";
    }

    public void setLedListening(float angle) {
        if (isServiceStarted)
            saiAPIWrap.set_led_listening(angle);
    }

    public void setLedVolume(float volume) {
        if (isServiceStarted)
            saiAPIWrap.set_led_volume(volume);
    }

    @SuppressWarnings("unused")
    public void setLedColor(long time_ms, long single_led_channel) {
        if (isServiceStarted)
            saiAPIWrap.set_led_color(time_ms, single_led_channel);
    }

    public void setSubwooferAec(float subwooferAecValue) {
        // Unlike the other setters, this calls the SDK without checking isServiceStarted.
        saiAPIWrap.enable_subwoofer_aec(subwooferAecValue);
    }

    public synchronized void setLedAngle(float angle) {
        if (isServiceStarted) {
            saiAPIWrap.set_led_angle(angle);
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }

    }

    public void setSaiApiDataListener(SaiApiDataListener saiApiDataListener) {
        this.saiApiDataListener = saiApiDataListener;
    }

    public void onResultReceived(String dialogId, String text, byte[] data) {
        if (isServiceStarted)
            saiAPIWrap.on_result_received(dialogId, text, data);
    }

    public void setWakeupMode(int mode) {
        if (isServiceStarted)
            saiAPIWrap.set_wake_mode(mode);
    }

    public void setLedMode(LedMode mode) {
        if (isServiceStarted) {
            if (mode == null)
                mode = LedMode.DIMMED;
            saiAPIWrap.set_led_mode(mode.getMode());
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }

    }

    public void feedDriverData(byte[] data) {
        if (isServiceStarted)
            saiAPIWrap.feed_driver_data(data);
    }

    public void setLowPowerPattern(int mode) {
        if (isServiceStarted)
            saiAPIWrap.enable_low_power_mode(mode);
    }

    @SuppressWarnings("unused")
    public void setMuteMode(int mode) {
        if (isServiceStarted)
            saiAPIWrap.set_mute_mode(mode);
    }

    public void setVoipPattern(VoipPattern voipPattern) {
        if (isServiceStarted) {
            // A fresh VoipDataRunnable is made on each call, and get_voip_data fills and runs it.
            voipDataRunnable = new VoipDataRunnable();
            saiAPIWrap.set_voip_flag(voipPattern.getFlag());// flag
            saiAPIWrap.set_voip_beam(voipPattern.getBeam());// beam
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }
    }

    public void setLedLights(@SuppressWarnings("unused") long lights) {
        if (isServiceStarted)
            saiAPIWrap.set_led_lights(lights);
    }

    public void setOpaqueData(@SuppressWarnings("unused") byte[] data) {
        if (isServiceStarted)
            saiAPIWrap.set_opaque_data(data);
    }

    public synchronized void setWakeup(float angle) {
        // The angle is checked before the service state, so a bad angle throws even when the
        // service is stopped. Both 0 and 360 are accepted.
        if (angle < 0 || angle > 360)
            throw new IllegalArgumentException("Angle must between 0f to 360f.");
        if (isServiceStarted) {
            saiAPIWrap.set_talking_angle(angle);
            Log.d(TAG, "set_talking_angle");
            saiAPIWrap.set_wake_status(true);
            Log.d(TAG, "set_wake_status");
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }
    }

    public void setSaiApiEventListener(SaiApiEventListener saiApiEventListener) {
        this.saiApiEventListener = saiApiEventListener;
    }

    public boolean isServiceStarted() {
        return isServiceStarted;
    }

    public synchronized void startVoicePrintRecognition() {
        if (isServiceStarted) {
            saiAPIWrap.start_voice_print_verification();
        } else {
            handleError(ErrorCode.UNINITIALIZED_OR_UNSTARTED, "No system has been initialized or service is not started.");
        }
    }


    public float getMicAngle() {
        // Returns -1 while the service is not running; otherwise the SDK's angle is returned as
        // is.
        return isServiceStarted ? saiAPIWrap.get_mica_angle() : -1.0f;
    }

    public void shutWakeupWord(int index) {
        if (isServiceStarted)
            saiAPIWrap.shut_wake_word(index);

    }

    private final class IvwDataRunnable implements Runnable {

        private byte[] data;

        @Override
        public void run() {
            if (saiApiDataListener != null)
                saiApiDataListener.onGetIvwData(data);
        }

        public void setData(byte[] data) {
            this.data = data;
        }

    }

    private final class AsrDataRunnable implements Runnable, Cloneable {

        private byte[] data;

        /**
         * Returns a shallow copy that holds its own data array, so setting data on one copy leaves
         * the others unchanged.
         */
        public AsrDataRunnable clone(byte[] data) {
            AsrDataRunnable result = null;
            try {
                //noinspection cast
                result = (AsrDataRunnable) super.clone();
                result.data = data;
            } catch (CloneNotSupportedException e) {
                // This cannot happen because the class implements Cloneable; if it did, the method
                // would return null.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void run() {
            if (saiApiDataListener != null)
                saiApiDataListener.onGetAsrData(data);
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    private final class VoipDataRunnable implements Runnable {

        private byte[] data;

        @Override
        public void run() {
            if (saiApiDataListener != null)
                saiApiDataListener.onGetVoipData(data);
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * All settings for session service. Registered as a directive service,
     * SAI project will callback here automatically when receive any data or event.
     */
    private final class SessionService extends DirectorBaseMsg {

        @Override
        public void get_ivw_data(byte[] data) {
            ivwDataRunnable.setData(data);
            ivwDataRunnable.run();
        }

        @Override
        public void get_asr_data(final byte[] data) {
            // data.length is read here, so the SDK must never pass a null frame.
            Log.d(TAG, "get_asr_data: " + ++frame + "data size :" + data.length);
            try {
                // Each frame gets its own Runnable that captures its own array, so frames queued
                // behind a slow listener keep their data and run in order on the single worker.
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (saiApiDataListener != null)
                            saiApiDataListener.onGetAsrData(data);
                    }
                });
            } catch (RejectedExecutionException e) {
                // The pool is shut down while the system terminates: the frame is dropped.
                Log.d(TAG, "get_asr_data: dropped after shutdown");
            }

        }

        @Override
        public void get_voip_data(byte[] data) {
            voipDataRunnable.setData(data);
            voipDataRunnable.run();
        }

        @Override
        public void get_net_event(String dialogId, int event, int errorCode, String text) {
            // This is the only entry for native net events; each handle method applies the
            // dialog-id filter.
            switch (event) {
                case CodeConstants.Net.NET_EVENT_ERROR:
                    handleErrorEvent(dialogId, errorCode);
                    break;
                case CodeConstants.Net.NET_EVENT_VAD:
                    handleVadEvent(dialogId, errorCode);
                    break;
                case CodeConstants.Net.NET_EVENT_ASR:
                    handleAsrEvent(dialogId, text);
                    break;
                case CodeConstants.Net.NET_EVENT_PART_ASR:
                    break;
                case CodeConstants.Net.NET_EVENT_SEMANTICS:
                    break;
            }
        }

        @Override
        public void get_energy_value(float energy) {
            Log.i(TAG, "energy value = " + energy);
        }

        @Override
        public void get_net_status(int state, String message) {

        }

        @Override
        public void get_beats(String dialogId, long beats) {
        }

        @Override
        public void get_one_shot_flag(int oneShotStatus) {
            // With no listener, nothing happens at all, not even the VAD handling for statuses 4
            // and 5, so eventCount is not incremented.
            if (saiApiEventListener == null)
                return;
            switch (oneShotStatus) {
                case 0:
                    handleMessage(CodeConstants.HandleMsg.MSG_ONE_SHOT_STATUS, oneShotStatus);
                    break;
                case 1:
                    handleMessage(CodeConstants.HandleMsg.MSG_ONE_SHOT_STATUS, oneShotStatus);
                    break;
                case 3:
                    // This is sent as an empty message that bypasses handleMessage, and the
                    // handler reads dialogId itself. Unlike the net VAD begin, no dialog check
                    // runs.
                    handler.sendEmptyMessage(CodeConstants.HandleMsg.MSG_VAD_BEGIN);
                    break;
                case 4:
                    // This passes the outer dialogId field, because the method has no parameter of
                    // that name, so the dialog check in handleVadEvent always passes.
                    handleVadEvent(dialogId, CodeConstants.Vad.VAD_EVENT_END);
                    break;
                case 5:
                    handleVadEvent(dialogId, CodeConstants.Vad.VAD_EVENT_BEGIN_TIMEOUT);
                    break;
                case 6:
                    handleMessage(CodeConstants.HandleMsg.MSG_VP_STATUS, oneShotStatus);
                    break;
                // Status 2, values of 7 and above, and negative values are ignored.
                default:
                    break;
            }
        }

        @Override
        public int get_wakeup_status(String dialogId, String text, float score, int length, float angle, boolean isAngleSet) {
            // A length of 0 or less is ignored; a positive length starts a new dialog.
            if (length > 0) {
                SaiApiController.this.dialogId = dialogId;
                // The count is reset so that the first error of the new dialog is reported.
                eventCount = 0;
                timeoutTimer.restart();
                WakeupEvent wakeupEvent = new WakeupEvent();
                wakeupEvent.updateEvent(SaiApiController.this.dialogId, angle, isAngleSet);
                // An angle from 0 to 360 inclusive reports onWakeup; an angle outside that range,
                // such as -1, reports onWakeupUnableDetermineAngle.
                handleMessage(angle >= 0.0 && angle <= 360.0 ? CodeConstants.HandleMsg.MSG_WAKEUP : CodeConstants.HandleMsg.MSG_WAKEUP_UNABLE_DETERMINE_ANGLE, wakeupEvent);
            }
            // The SDK always gets 0 back, whether or not a wakeup was handled.
            return 0;
        }
    }

    private final class TimeoutTimer extends CountDownTimer {

        TimeoutTimer(long millisInFuture) {
            // It ticks once a second, but onTick does nothing; only the finish posts, sleepTime ms
            // after the last start.
            super(millisInFuture, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            handleMessage(CodeConstants.HandleMsg.MSG_DETECT_VAD_END_TIMEOUT, null);
        }

        void restart() {
            // Canceling before starting means a running countdown begins again in full, so each
            // wakeup gets the whole sleepTime.
            cancel();
            start();
        }
    }

}
