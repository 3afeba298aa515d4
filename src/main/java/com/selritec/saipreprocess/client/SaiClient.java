/*
 * Gives one process-wide entry point to a native speech preprocessing library. Commands go in
 * through public methods that forward, mostly unchanged, to one SaiApiController. Results come
 * back through two anonymous adapters registered on that controller. The event adapter passes
 * native callbacks to six listener types, turning network and voiceprint status codes into enums
 * on the way. The data adapter hands ASR, IVW and VOIP byte buffers to their listeners. The nine
 * listener fields are the state that the setters and the adapters share.
 */
package com.selritec.saipreprocess.client;

import com.selritec.saipreprocess.client.listener.ErrorListener;
import com.selritec.saipreprocess.client.listener.data.AsrDataListener;
import com.selritec.saipreprocess.client.listener.data.IvwDataListener;
import com.selritec.saipreprocess.client.listener.data.VoipDataListener;
import com.selritec.saipreprocess.client.listener.event.AsrEventListener;
import com.selritec.saipreprocess.client.listener.event.VadEventListener;
import com.selritec.saipreprocess.client.listener.event.WakeupEventListener;
import com.selritec.saipreprocess.client.listener.status.ClientStatusListener;
import com.selritec.saipreprocess.client.listener.status.NetStatusListener;
import com.selritec.saipreprocess.client.vessel.LedMode;
import com.selritec.saipreprocess.client.vessel.NetStatus;
import com.selritec.saipreprocess.client.vessel.VPRStatus;
import com.selritec.saipreprocess.client.vessel.VoipPattern;
import com.selritec.saipreprocess.error.ErrorMessage;
import com.selritec.saipreprocess.kernal.api.SaiApiController;
import com.selritec.saipreprocess.kernal.api.SaiApiDataListener;
import com.selritec.saipreprocess.kernal.api.SaiApiEventListener;

public final class SaiClient {
    static {
        System.loadLibrary("sai_sdk");
    }

    /**
     * Each listener slot starts as null and is replaced whole by its setter. Passing null turns
     * that event group off, because every adapter callback skips a null listener.
     */
    private AsrDataListener asrDataListener;
    private AsrEventListener asrEventListener;
    private ClientStatusListener clientStatusListener;
    private ErrorListener errorListener;
    private IvwDataListener ivwDataListener;
    private NetStatusListener netStatusListener;
    private VadEventListener vadEventListener;
    private VoipDataListener voipDataListener;
    private WakeupEventListener wakeupEventListener;
    /**
     * Each callback reads its listener field once, at call time, so a listener cleared meanwhile
     * is not called. A listener set later takes effect from the next event, and earlier events are
     * not replayed.
     */
    private SaiApiEventListener saiApiEventListener = new SaiApiEventListener() {
        @Override
        public void feedbackAsrDataInfo(String dialogId, long dataLen) {
            AsrEventListener listener = asrEventListener;
            if(listener != null) {
                listener.onFeedbackAsrDataInfo(dialogId, dataLen);
            }
        }

        @Override
        public void onDetectVadEndTimeout() {
            VadEventListener listener = vadEventListener;
            if(listener != null) {
                listener.onDetectVadEndTimeout();
            }
        }

        @Override
        public void onError(ErrorMessage message) {
            // Errors that arrive while no ErrorListener is set are dropped here without any trace.
            ErrorListener listener = errorListener;
            if(listener != null) {
                listener.onError(message);
            }
        }

        @Override
        public void onNetStatusChanged(int status, String text) {
            NetStatusListener listener = netStatusListener;
            if(listener != null) {
                // The raw int status is passed through NetStatus.parse only when a listener
                // exists. With no listener, no conversion is attempted.
                listener.onNetStatusChanged(NetStatus.parse(status), text);
            }
        }

        @Override
        public void onNoSpeechDetected(String dialogId) {
            VadEventListener listener = vadEventListener;
            if(listener != null) {
                listener.onNoSpeechDetected(dialogId);
            }
        }

        @Override
        public void onOneshotStatus(int status) {
            ClientStatusListener listener = clientStatusListener;
            if(listener != null) {
                // Oneshot status is handed on as the raw int, unlike network and voiceprint
                // status, which are converted to enums first.
                listener.onOneshotStatusChanged(status);
            }
        }

        @Override
        public void onReceiveAsrResult(String dialogId, String text) {
            AsrEventListener listener = asrEventListener;
            if(listener != null) {
                listener.onReceiveAsrResult(dialogId, text);
            }
        }

        @Override
        public void onServiceStartSuccess() {
            ClientStatusListener listener = clientStatusListener;
            if(listener != null) {
                listener.onServiceStartSuccess();
            }
        }

        @Override
        public void onSystemInitSuccess() {
            ClientStatusListener listener = clientStatusListener;
            if(listener != null) {
                listener.onSystemInitSuccess();
            }
        }

        @Override
        public void onVadBegin(String dialogId) {
            VadEventListener listener = vadEventListener;
            if(listener != null) {
                listener.onVadBegin(dialogId);
            }
        }

        @Override
        public void onVadEnd(String dialogId) {
            VadEventListener listener = vadEventListener;
            if(listener != null) {
                listener.onVadEnd(dialogId);
            }
        }

        @Override
        public void onVoicePrintRegStatus(int status) {
            ClientStatusListener listener = clientStatusListener;
            if(listener != null) {
                // The voiceprint status code is converted with VPRStatus.parse before delivery,
                // again only when a listener is present.
                listener.onVPRStatusChanged(VPRStatus.parse(status));
            }
        }

        @Override
        public void onWakeup(String dialogId, float angle, boolean hasUserSetWakeUpAngle) {
            WakeupEventListener listener = wakeupEventListener;
            if(listener != null) {
                // The angle and the user-set flag reach the listener unchanged. The
                // unable-determine variant below carries the same flag but no angle.
                listener.onWakeup(dialogId, angle, hasUserSetWakeUpAngle);
            }
        }

        @Override
        public void onWakeupUnableDetermineAngle(String dialogId, boolean hasUserSetWakeUpAngle) {
            WakeupEventListener listener = wakeupEventListener;
            if(listener != null) {
                listener.onWakeupUnableDetermineAngle(dialogId, hasUserSetWakeUpAngle);
            }
        }
    };
    /**
     * Routes the three audio streams from the controller to their listeners. SaiClient passes each
     * array reference on without copying it, so whatever a listener does to the array is done to
     * the caller's object.
     */
    private SaiApiDataListener saiApiDataListener = new SaiApiDataListener() {
        @Override
        public void onGetAsrData(byte[] data) {
            AsrDataListener listener = asrDataListener;
            if(listener != null) {
                listener.onAsrData(data);
            }
        }

        @Override
        public void onGetIvwData(byte[] data) {
            IvwDataListener listener = ivwDataListener;
            if(listener != null) {
                listener.onIvwData(data);
            }
        }

        @Override
        public void onGetVoipData(byte[] data) {
            VoipDataListener listener = voipDataListener;
            if(listener != null) {
                listener.onVoipData(data);
            }
        }
    };
    /**
     * Created once in the constructor and never reassigned afterwards. Every command method below
     * forwards to it.
     */
    private SaiApiController saiApiController;

    /**
     * The first call loads Holder, whose static initializer builds the single client. The JVM's
     * class-initialization locking makes this lazy and thread-safe without any synchronized block.
     */
    public static SaiClient getInstance() {
        return SaiClient.Holder.INSTANCE;
    }

    /**
     * The adapters are field initializers, so they already exist when this body runs. Registering
     * both right after the controller is built means every callback it raises from then on reaches
     * the listener fields.
     */
    private SaiClient() {
        this.saiApiController = new SaiApiController();
        this.saiApiController.setSaiApiEventListener(this.saiApiEventListener);
        this.saiApiController.setSaiApiDataListener(this.saiApiDataListener);
    }

    public final void feedDriverData(byte[] data) {
        this.saiApiController.feedDriverData(data);
    }

    public float getAngle() {
        return this.saiApiController.getMicAngle();
    }

    public String getClientId() {
        return this.saiApiController.getClientId();
    }

    public void initSystem(String machineSN, String configName, long sleepTime) {
        this.saiApiController.initSystem(machineSN, configName, sleepTime);
    }

    public boolean isServiceStarted() {
        return this.saiApiController.isServiceStarted();
    }

    /**
     * Setters only swap the field. A callback that already read the old listener may still call it
     * once after the swap.
     */
    public void setAsrDataListener(AsrDataListener asrDataListener) {
        this.asrDataListener = asrDataListener;
    }

    public void setAsrEventListener(AsrEventListener asrEventListener) {
        this.asrEventListener = asrEventListener;
    }

    public void setClientStatusListener(ClientStatusListener clientStatusListener) {
        this.clientStatusListener = clientStatusListener;
    }

    /**
     * Shorthand that passes true for clearDialogId.
     */
    public void setDormancy() {
        this.saiApiController.setDormancy(true);
    }

    public void setDormancy(boolean clearDialogId) {
        this.saiApiController.setDormancy(clearDialogId);
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setIvwDataListener(IvwDataListener ivwDataListener) {
        this.ivwDataListener = ivwDataListener;
    }

    public void setLedAngle(float angle) {
        this.saiApiController.setLedAngle(angle);
    }

    public void setLedLights(long lights) {
        this.saiApiController.setLedLights(lights);
    }

    public void setLedMode(LedMode mode) {
        this.saiApiController.setLedMode(mode);
    }

    /**
     * Forwards to the controller's setLowPowerPattern. The int mode is not range-checked here.
     */
    public void setLowPowerMode(int mode) {
        this.saiApiController.setLowPowerPattern(mode);
    }

    public void setNetStatusListener(NetStatusListener netStatusListener) {
        this.netStatusListener = netStatusListener;
    }

    public void setOpaqueData(byte[] data) {
        this.saiApiController.setOpaqueData(data);
    }

    /**
     * Maps the flag to a float for the controller: true sends 1.0F and false sends 0.0F.
     */
    public void setSubwooferAecFlag(boolean enabled) {
        this.saiApiController.setSubwooferAec(enabled ? 1.0F : 0.0F);
    }

    public void setVadEventListener(VadEventListener vadEventListener) {
        this.vadEventListener = vadEventListener;
    }

    public void setVoipDataListener(VoipDataListener voipDataListener) {
        this.voipDataListener = voipDataListener;
    }

    public void setVoipPattern(VoipPattern pattern) {
        this.saiApiController.setVoipPattern(pattern);
    }

    /**
     * The sensitivity value is forwarded without any range check here.
     */
    public void setWakeup(float sensitivity) {
        this.saiApiController.setWakeup(sensitivity);
    }

    public void setWakeupEventListener(WakeupEventListener wakeupEventListener) {
        this.wakeupEventListener = wakeupEventListener;
    }

    public void setWakeupMode(int mode) {
        this.saiApiController.setWakeupMode(mode);
    }

    /**
     * The index is forwarded without a bounds check here.
     */
    public void shutWakeupWord(int index) {
        this.saiApiController.shutWakeupWord(index);
    }

    public void startService() {
        this.saiApiController.startService();
    }

    public void startVoicePrintRecognition() {
        this.saiApiController.startVoicePrintRecognition();
    }

    public void stopService() {
        this.saiApiController.stopService();
    }

    public void terminateSystem() {
        this.saiApiController.terminateSystem();
    }

    /**
     * Keeps the instance out of SaiClient's own static initialization, so the client and its
     * controller are built only on the first getInstance call. Loading the native library still
     * happens when SaiClient initializes.
     */
    private static class Holder {
        private static final SaiClient INSTANCE = new SaiClient();

        private Holder() {
        }
    }
}
