/*
 * Passes raw PCM bytes to a native processor created by the constructor and freed by release, with
 * the constructor flags fixing its behaviour. process gathers input in pendingInput, hands native
 * code only whole input frames, and keeps leftover bytes for the next call. It returns one reused
 * direct buffer set to cover just the produced output, and copies the native RMS and VAD pair from
 * vadResult into an optional ProcessingInfo. Once the handle is 0, getRMS returns 127 and process
 * returns null.
 */
package com.melsalio.hearbysee;

import android.support.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// 音频降噪、增益、静音检测
public class AudioProcessing
{
    /**
     * 0 means no native instance, which is the state after release; every public method checks it
     * before calling native code.
     */
    private long nativeHandle; // native 层实例

    private int sampleRate;
    private int inputFrameUnits;
    private int outputFrameUnits;

    private int[] vadResult; // [0] RMS 音量, [1] VAD 状态
    private ByteArrayOutputStream pendingInput; // 未处理完的数据缓存
    private ByteBuffer outputBuffer; // 复用的输出缓冲区

    @Keep
    public static class ProcessingInfo
    {
        @Keep
        public int rms; // 音量，dBov，0 最大，127 最小
        @Keep
        public boolean vadActive; // VAD 判断是否有语音

        @Keep
        public ProcessingInfo(int rms, boolean vadActive)
        {
            this.rms = rms;
            this.vadActive = vadActive;
        }
    }

    @Keep
    public AudioProcessing(int sampleRate, int inputFrameUnits, int outputFrameUnits)
    {
        // Calls the eight-argument constructor with high-pass and pre-emphasis on, cache off, VAD
        // on and auxiliary suppression off. That constructor then chains with mode 1, VAD level 3,
        // hangover 9, noise suppression off and both gains 0.
        this(sampleRate, inputFrameUnits, outputFrameUnits, true, true, false, true, false);
    }

    @Keep
    public AudioProcessing(int sampleRate, int inputFrameUnits, int outputFrameUnits, boolean highPassFilter, boolean preEmphasis, boolean enableCache, int processMode, boolean vad, int vadLevel, int vadHangover, boolean auxNoiseSuppress, boolean noiseSuppress, float gain1, float gain2)
    {
        this.sampleRate = sampleRate;
        this.inputFrameUnits = inputFrameUnits;
        this.outputFrameUnits = outputFrameUnits;

        vadResult = new int[2];

        // The normalizerUp argument is always true, since no constructor lets a caller set it.
        nativeHandle = nativeInit(this.sampleRate, this.inputFrameUnits, this.outputFrameUnits, true, highPassFilter, preEmphasis, enableCache, processMode, vad, vadLevel, vadHangover, auxNoiseSuppress, noiseSuppress, gain1, gain2);
        pendingInput = new ByteArrayOutputStream(1024 * 1024 * 2);
        // Starting size is sampleRate * outputFrameUnits * 2 / 100 bytes, for example 16000 * 1 *
        // 2 / 100 = 320. process replaces the buffer when a batch needs more.
        outputBuffer = ByteBuffer.allocateDirect(this.sampleRate * outputFrameUnits * 2 / 100);
    }

    @Keep
    public AudioProcessing(int sampleRate, int inputFrameUnits, int outputFrameUnits, boolean highPassFilter, boolean preEmphasis, boolean enableCache, int processMode, boolean vad, boolean auxNoiseSuppress)
    {
        // Fills in VAD level 3, hangover 9, noise suppression off and gains 0.
        this(sampleRate, inputFrameUnits, outputFrameUnits, highPassFilter, preEmphasis, enableCache, processMode, vad, 3, 9, auxNoiseSuppress, false, 0, 0);
    }

    @Keep
    public AudioProcessing(int sampleRate, int inputFrameUnits, int outputFrameUnits, boolean highPassFilter, boolean preEmphasis, boolean enableCache, boolean vad, int vadLevel, int vadHangover, boolean auxNoiseSuppress, boolean noiseSuppress, float gain1, float gain2)
    {
        // Fixes processMode at 1.
        this(sampleRate, inputFrameUnits, outputFrameUnits, highPassFilter, preEmphasis, enableCache, 1, vad, vadLevel, vadHangover, auxNoiseSuppress, noiseSuppress, gain1, gain2);
    }

    @Keep
    public AudioProcessing(int sampleRate, int inputFrameUnits, int outputFrameUnits, boolean highPassFilter, boolean preEmphasis, boolean enableCache, boolean vad, boolean auxNoiseSuppress)
    {
        this(sampleRate, inputFrameUnits, outputFrameUnits, highPassFilter, preEmphasis, enableCache, 1, vad, 3, 9, auxNoiseSuppress, false, 0, 0);
    }

    @Keep
    private native long nativeInit(int sampleRate, int inputFrameUnits, int outputFrameUnits, boolean normalizerUp, boolean highPassFilter, boolean preEmphasis, boolean enableCache, int processMode, boolean vad, int vadLevel, int vadHangover, boolean auxNoiseSuppress, boolean noiseSuppress, float gain1, float gain2);
    @Keep
    private native int nativeProcess(long handle, byte[] buffer, int offset, int size, ByteBuffer valuesOut, int[] vadProcessResult);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native int nativeGetRMS(long handle);

    @Keep
    public int getRMS()
    {
        if (nativeHandle != 0)
        {
            return nativeGetRMS(nativeHandle);
        }
        // Once released, reports 127, the quietest value on the rms scale.
        return 127;
    }

    @Keep
    public ByteBuffer process(byte[] buffer, int offset, int size)
    {
        return process(buffer, offset, size, null);
    }

    @Keep
    public ByteBuffer process(byte[] buffer, int offset, int size, ProcessingInfo result)
    {
        if (nativeHandle != 0)
        {
            // Frame sizes in bytes are sampleRate * units / 50, the same value as the
            // constructor's * 2 / 100. For example 16000 * 1 / 50 gives 320.
            int requireInputSampleUnits = this.sampleRate * this.inputFrameUnits / 50;
            int requireOutputSampleUnits = this.sampleRate * this.outputFrameUnits / 50;

            pendingInput.write(buffer, offset, size);
            byte[] inputBytes = pendingInput.toByteArray();
            // Keeps only whole input frames. With 320-byte frames and 1000 bytes buffered, size =
            // 960, outputSize = 3 output frames, and 40 bytes are left over.
            size = inputBytes.length / requireInputSampleUnits * requireInputSampleUnits;
            int outputSize = size / requireInputSampleUnits * requireOutputSampleUnits;

            // outputBuffer is shared between calls, so a caller must finish with the returned
            // buffer before calling process again.
            if (outputBuffer.capacity() < outputSize)
            {
                outputBuffer = ByteBuffer.allocateDirect(outputSize);
            }

            if (size > 0)
            {
                int availableCount = nativeProcess(nativeHandle, inputBytes, 0, size, outputBuffer, vadResult);
                // The buffer is cleared first and the unconsumed tail is written back afterwards.
                // If native code reports 0 or fewer frames, nothing is written back, so those
                // bytes are dropped and null is returned.
                pendingInput.reset();
                // result is updated whenever native processing ran, even if no output comes back.
                if (result != null)
                {
                    result.rms = vadResult[0];
                    result.vadActive = vadResult[1] > 0;
                }
                if (availableCount > 0)
                {
                    // availableCount counts frames, so consumed input is availableCount whole
                    // input frames. Any bytes past that go back into pendingInput.
                    size = availableCount * requireInputSampleUnits;
                    if (size < inputBytes.length)
                    {
                        pendingInput.write(inputBytes, size, inputBytes.length - size);
                    }
                    outputBuffer.position(0);
                    // For example, 3 frames of 320-byte output give position 0 and limit 960.
                    outputBuffer.limit(availableCount * requireOutputSampleUnits);
                    return outputBuffer;
                }
            }
        }
        // Also reached when less than one frame is buffered; in that case the bytes stay in
        // pendingInput for later calls.
        return null;
    }

    @Keep
    public void release()
    {
        if (nativeHandle != 0)
        {
            nativeRelease(nativeHandle);
        }
        // Setting the handle to 0 here makes repeated release calls harmless.
        nativeHandle = 0;
    }

    static
    {
        // Each of the hearbysee classes loads this same native library when it is first
        // initialised.
        System.loadLibrary("HearBySee");
    }
}
