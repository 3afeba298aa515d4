/*
 * Groups the int codes passed between the native SDK callbacks and the controller. HandleMsg codes
 * become Message.what values on the main-thread handler. Vad, Net and Error codes arrive from
 * native net events, and the controller translates them.
 */
package com.selritec.saipreprocess.kernal.api;

/**
 * 状态码
 */
public final class CodeConstants {


    /**
     * 句柄信息状态码
     */
    public static class HandleMsg {
        public static final int MSG_ERROR = 0;                         // 异常信息
        public static final int MSG_SYSTEM_INIT_SUCCESS = 1;    // 系统初始化成功
        public static final int MSG_SERVICE_START_SUCCESS = 2;  // 服务启动成功
        public static final int MSG_WAKEUP = 3;                        // 唤醒成功
        public static final int MSG_WAKEUP_UNABLE_DETERMINE_ANGLE = 4; // 唤醒但无法判断角度
        public static final int MSG_VAD_BEGIN = 5;                     // 检测到说话人开口
        public static final int MSG_VAD_END = 6;                       // 说话人说话结束
        public static final int MSG_DETECT_VAD_END_TIMEOUT = 7;        // 检测说话结束已超时
        public static final int MSG_NO_SPEECH_DETECTED = 8;            // 没有检测到说话
        public static final int MSG_RECEIVE_ASR_RESULT = 9;            // 接收语音识别结果
        public static final int MSG_ONE_SHOT_STATUS = 10;              // 单轮识别状态（本地逻辑）
        public static final int MSG_VP_STATUS = 11;                    // 声纹识别状态（本地逻辑）
        /**
         * The controller's handler switch has no case for this value, so a message with it reaches
         * no listener.
         */
        public static final int MSG_NET_STATUS = 12;                   // 网络通道状态（本地逻辑）
        public static final int MSG_FEED_BACK_ASR_DATA_INFO = 13;      // 返回语音数据信息
    }

    /**
     * VAD检测事件状态码
     */
    public static class Vad {
        /**
         * handleVadEvent acts only on BEGIN, END and BEGIN_TIMEOUT. NORMAL and END_TIMEOUT fall
         * through its switch and are dropped.
         */
        public static final int VAD_EVENT_NORMAL = 0;          // 普通事件
        public static final int VAD_EVENT_BEGIN = 1;           // 语音开头
        public static final int VAD_EVENT_END = 2;             // 语音结尾
        /**
         * The controller reports this code to the listener as onNoSpeechDetected.
         */
        public static final int VAD_EVENT_BEGIN_TIMEOUT = 3;   // 开头超时
        public static final int VAD_EVENT_END_TIMEOUT = 4;     // 结尾超时
    }

    /**
     * Net事件状态码
     */
    public static class Net {
        /**
         * For this event the text argument carries the recognition result. PART_ASR and SEMANTICS
         * events are ignored by get_net_event.
         */
        public static final int NET_EVENT_ASR = 0;         // ASR的文本结果
        public static final int NET_EVENT_PART_ASR = 1;    // Part ASR的文本结果（sai内部使用）
        /**
         * For this event the native errorCode argument holds one of the Error codes below.
         */
        public static final int NET_EVENT_ERROR = 2;
        /**
         * For this event the errorCode argument holds a Vad code, not an error.
         */
        public static final int NET_EVENT_VAD = 3;
        public static final int NET_EVENT_SEMANTICS = 4;   // 语义结果（sai内部使用）
    }

    /**
     * Error事件状态码
     */
    public static class Error {
        /**
         * Any native error code other than these three is reported as NET_UNDEFINED_CODE_ERROR,
         * with the raw code in the message.
         */
        public static final int ERROR_EVENT_ASR_ENGINE_ERROR = 0;  // asr引擎错误 对应ErrorCode:ASR_ENGINE_ERROR
        public static final int ERROR_EVENT_BAD_REQUEST = 4;       // 错误请求 对应ErrorCode:BAD_REQUEST
        public static final int ERROR_EVENT_SERVER_ERROR = 5;      // 服务内部错误 对应ErrorCode:SERVER_ERROR
    }
}
