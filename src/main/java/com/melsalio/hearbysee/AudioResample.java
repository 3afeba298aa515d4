/*
 * Wraps a native resampler. The constructor builds a stateful instance for fixed input rate,
 * output rate and channel count, process converts one input chunk into outputBuffer, and flush
 * makes the same native call with no input. oneshot converts a buffer without any instance. Counts
 * returned are whatever native code reports, and after release both process and flush return 0.
 */
package com.melsalio.hearbysee;

import android.support.annotation.Keep;

// 音频重采样
public class AudioResample
{
    private long nativeHandle;

    @Keep
    private static native int nativeStereoMonoInside(byte[] buffer, int readOffset, int writeOffset);
    @Keep
    private static native int nativeStereoMono(byte[] inputBuffer, int readOffset, int size, byte[] outputBuffer, int writeOffset, int bufferSize);
    @Keep
    private static native int nativeOneshot(int inputRate, int outputRate, int channels, byte[] inputBuffer, int readOffset, byte[] outputBuffer, int writeOffset);
    @Keep
    private native int nativeProcess(long handle, byte[] inputBuffer, int readOffset, byte[] outputBuffer, int writeOffset);
    @Keep
    private native long nativeInit(int inputRate, int outputRate, int channels);
    @Keep
    private native void nativeRelease(long handle);

    @Keep
    public static int oneshot(int inputRate, int outputRate, int channels, byte[] inputBuffer, int readOffset, byte[] outputBuffer, int writeOffset)
    {
        return nativeOneshot(inputRate, outputRate, channels, inputBuffer, readOffset, outputBuffer, writeOffset);
    }

    @Keep
    public AudioResample(int inputRate, int outputRate, int channels)
    {
        nativeHandle = nativeInit(inputRate, outputRate, channels);
    }

    @Keep
    public int process(byte[] inputBuffer, int readOffset, byte[] outputBuffer, int writeOffset)
    {
        return nativeHandle != 0 ? nativeProcess(nativeHandle, inputBuffer, readOffset, outputBuffer, writeOffset) : 0;
    }

    @Keep
    public int flush(byte[] outputBuffer, int writeOffset)
    {
        // Identical to process except the input array is null with offset 0; whatever gets written
        // comes from the native instance.
        return nativeHandle != 0 ? nativeProcess(nativeHandle, null, 0, outputBuffer, writeOffset) : 0;
    }

    @Keep
    public void release()
    {
        if (nativeHandle != 0)
        {
            nativeRelease(nativeHandle);
            // The handle is cleared inside the check, so a second release does nothing.
            nativeHandle = 0;
        }
    }

    static
    {
        System.loadLibrary("HearBySee");
    }
}
