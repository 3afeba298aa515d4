/*
 * Turns interleaved little-endian PCM bytes into one native-order 32-bit int per sample in a
 * direct buffer, then passes them to a native encoder. Encoded output comes back through the
 * static onEncodeData via a WeakReference, as in the decoder. prepare must succeed before write
 * does anything, and release frees the handle.
 */
package com.melsalio.hearbysee;

import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlacEncoder
{
    private long nativeHandle;
    private int sampleRate;
    private int bitDepth;
    private int bytesPerSample;
    private int channelCount;
    private int compressionLevel;
    private EncodeDataListener listener;

    @Keep
    public interface EncodeDataListener
    {
        @Keep
        void onEncodeData(ByteBuffer buffer);
    }

    @Keep
    private native long nativeInit(int sampleRate, int bitDepth, int channelCount, int compressionLevel, Object listener);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native boolean nativeProcess(long handle, ByteBuffer buffer, int sampleCount);
    @Keep
    private native int nativeGetState(long handle);

    @Keep
    public FlacEncoder(int sampleRate, int bitDepth, int channelCount, int compression, EncodeDataListener listener)
    {
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        // Gives 2 for 16-bit and 1 for 8-bit; write throws for any other byte count.
        this.bytesPerSample = bitDepth >> 3;
        this.channelCount = channelCount;
        this.compressionLevel = compression;
        this.listener = listener;
    }

    @Keep
    public boolean prepare()
    {
        nativeHandle = nativeInit(sampleRate, bitDepth, channelCount, compressionLevel, new WeakReference<FlacEncoder>(this));
        if (0 != nativeHandle)
        {
            return true;
        }

        log("prepare failed");
        return false;
    }

    @Keep
    public void release()
    {
        log("release");
        if (0 != nativeHandle)
        {
            nativeRelease(nativeHandle);
        }
        nativeHandle = 0;
    }

    @Keep
    public void write(byte[] data, int offset, int size)
    {
        if (0 == nativeHandle)
        {
            return;
        }

        // The alignment unit is sampleRate * bytesPerSample and ignores channels, for example
        // 16000 * 2 = 32000 bytes. A 40000-byte write is cut to 32000, and anything under 32000
        // becomes 0 and is rejected below.
        int bytesPerSecond = sampleRate * bytesPerSample;
        if (0 != size % bytesPerSecond)
        {
            log("Size not align: " + size);
            size = (size / bytesPerSecond) * bytesPerSecond;
        }

        if (size <= 0)
        {
            log("Error size: " + size);
            return;
        }

        // Each sample takes 4 bytes. For example, 32000 bytes at 2 bytes per sample gives 16000
        // ints, which is 64000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect((size / bytesPerSample) * 4);
        buffer.order(ByteOrder.nativeOrder());

        for (int i = 0; i < size; i += bytesPerSample)
        {
            int value = 0;
            if (1 == bytesPerSample)
            {
                // An 8-bit byte is widened as a signed value.
                value = data[offset + i];
            }
            else if (2 == bytesPerSample)// 16bit 有符号
            {
                // The low byte is masked to unsigned and the high byte keeps its sign. For
                // example, bytes 0x34, 0xFF give 0xFFFFFF34, which is -204.
                value = 0xFF & data[offset + i];
                value |= data[offset + i + 1] << 8;
            }
            else
            {
                throw new RuntimeException("Unsupported format");
            }
            buffer.putInt(value);
        }

        // Passes frames per channel: 32000 bytes / 2 / 1 channel gives 16000; with 2 channels it
        // gives 8000.
        if (!nativeProcess(nativeHandle, buffer, size / bytesPerSample / channelCount))
        {
            int state = nativeGetState(nativeHandle);
            log("Native Process error: " + state);
        }
    }

    @Keep
    private static void onEncodeData(Object weakRefListener, ByteBuffer buffer)
    {
        // Returns null after the encoder is collected, and the data is then dropped.
        FlacEncoder self = ((WeakReference<FlacEncoder>) weakRefListener).get();
        if (null != self && null != self.listener)
        {
            self.listener.onEncodeData(buffer);
        }
    }

    private static void log(String value)
    {
        Log.i("DBug", "[FlacEncoder] " +value);
    }

    static
    {
        System.loadLibrary("HearBySee");
    }
}
