/*
 * Holds the int error codes sent to listeners inside ErrorMessage objects, grouped by hundreds:
 * 1xx for setup and service state, 2xx for network recognition and 3xx for local VAD.
 */
package com.selritec.saipreprocess.error;

/**
 * The controller maps native error events to the 2xx codes. The three known native codes become
 * 202 to 204, and any other becomes 201 with the raw code in the message text.
 */
public final class ErrorCode {

    /*** 系统初始化异常 ***/
    // 配置路径非法
    public static final int ILLEGAL_CONFIG_PATH = 100;
    // 配置文件异常
    public static final int CONFIG_FILE_ERROR = 101;
    // 阵列mic初始化异常
    public static final int MIC_ARRAY_INIT_ERROR = 102;
    // 未进行SAI系统初始化
    public static final int NOT_INITIALIZED = 103;
    // common.so或common.sai被损坏
    public static final int INVALID_CONFIG_OR_SO_FILE = 104;
    // 拷贝配置文件失败
    public static final int COPY_CONFIG_FAILED = 105;
    // 空machineSN
    public static final int EMPTY_MACHINE_SN = 106;
    // 启动服务异常
    public static final int START_SERVICE_ERROR = 107;
    // 没有系统初始化
    public static final int SYSTEM_NOT_INITIALIZED = 108;
    // 未初始化或者还未启动服务
    public static final int UNINITIALIZED_OR_UNSTARTED = 109;

    /*** 网络识别异常 ***/
    // 其他错误
    public static final int NET_UNDEFINED_CODE_ERROR = 201;
    // asr引擎错误
    public static final int ASR_ENGINE_ERROR = 202;
    // 错误请求
    public static final int BAD_REQUEST = 203;
    // 服务内部错误
    public static final int SERVER_ERROR = 204;

    /*** 本地vad检测异常 ***/
    // 其他错误
    public static final int VAD_UNDEFINED_CODE_ERROR = 301;
}
