/*
 * Feeds encoded bytes to a native decoder, which hands results back through the static
 * onDecodeData callback. The constructor allocates two 2 MiB direct buffers that prepare passes to
 * nativeInit; write does nothing until prepare has succeeded. Native code holds only a
 * WeakReference to the decoder, so that reference alone does not keep it alive.
 */
package com.melsalio.hearbysee;

import android.support.annotation.Keep;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class FlacDecoder
{
    private long nativeHandle;
    private DecodeDataListener listener;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;

    @Keep
    public interface DecodeDataListener
    {
        @Keep
        void onDecodeData(ByteBuffer buffer);
    }

    @Keep
    private native long nativeInit(ByteBuffer input, ByteBuffer output, Object listener);
    @Keep
    private native void nativeRelease(long handle);
    @Keep
    private native boolean nativeProcess(long handle, byte[] data, int offset, int size);
    @Keep
    private native int nativeGetState(long handle);

    @Keep
    public FlacDecoder(DecodeDataListener listener)
    {
        inputBuffer = ByteBuffer.allocateDirect(1024 * 1024 * 2);
        outputBuffer = ByteBuffer.allocateDirect(1024 * 1024 * 2);
        this.listener = listener;
    }

    @Keep
    public boolean prepare()
    {
        // Returns false and logs if native init gives back a 0 handle; the decoder then stays
        // unusable.
        nativeHandle = nativeInit(inputBuffer, outputBuffer, new WeakReference<FlacDecoder>(this));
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

        // Failures are only logged with the native state code; the caller gets no error and the
        // data is not retried.
        if (!nativeProcess(nativeHandle, data, offset, size))
        {
            int state = nativeGetState(nativeHandle);
            log("Native Process error: " + state);
        }
    }

    @Keep
    private static void onDecodeData(Object weakRefListener, ByteBuffer buffer)
    {
        // get() returns null once the decoder has been collected, and the callback is then
        // dropped. Native code must pass back the same object given to nativeInit for this
        // unchecked cast to hold.
        FlacDecoder self = ((WeakReference<FlacDecoder>) weakRefListener).get();
        if (null != self && null != self.listener)
        {
            self.listener.onDecodeData(buffer);
        }
    }

    private static void log(String value)
    {
        Log.i("DBug", "[FlacDecoder] " +value);
    }

    static
    {
        System.loadLibrary("HearBySee");
    }
}
