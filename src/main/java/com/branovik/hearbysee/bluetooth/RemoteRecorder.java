/*
 * Serves audio to readers as an input stream from one of two sources. While the Bluetooth link is
 * up, read drains processed frames from DataThread through pollFrame and recycleFrame, and keeps
 * the unread tail of a frame for the next call. While the link is down and phone-mic use is on,
 * the stream is registered with BuiltinAudioRecorder. In that case write stores incoming bytes in
 * phoneMicBuffer and read returns them from there. With a frame source, read returns 0 instead of
 * waiting when no frame is pending or the stream is closed.
 */
package com.branovik.hearbysee.bluetooth;

import android.util.Log;

import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.audio.WritableInputStream;
import com.branovik.hearbysee.util.RingBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

class RemoteRecorder extends WritableInputStream {

    private final AtomicBoolean connected;
    private final AtomicBoolean usePhoneMic;
    private DataThread dataThread;

    /**
     * Tail of the last frame that exceeded the caller's request; bufferOffset and bufferLength
     * mark its unread part.
     */
    private byte buffer[];
    private int bufferLength;
    private int bufferOffset;

    /**
     * Filled by write and drained by read, but read only uses it while disconnected with phone-mic
     * use on.
     */
    private final RingBuffer phoneMicBuffer;

    //Constructor
    RemoteRecorder(final DataThread thread, boolean connected, boolean usePhoneMic) {
        super();

        logInfo("Create");
        this.buffer = new byte[1024 * 2048];
        this.bufferLength = 0;
        this.bufferOffset = 0;

        this.dataThread = thread;

        this.connected = new AtomicBoolean(connected);
        this.usePhoneMic = new AtomicBoolean(usePhoneMic);

        this.phoneMicBuffer = new RingBuffer(1024 * 2048);

        // Same registration rule as the setters: the phone mic feeds this stream only while
        // disconnected and enabled.
        if (!connected && usePhoneMic) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        }
    }
    private void logInfo(final String log) {
        Log.i("DBug","[Badge RemoteRecorder] " + log);
    }

    //Interface Methods
    public void setConnected(boolean connected) {
        logInfo("setConnected " + connected);
        this.connected.set(connected);

        // Every other combination unregisters the stream, so reconnecting stops phone audio from
        // reaching it.
        if (!this.connected.get() && this.usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeStream(this);
        }
    }

    public void setUsePhoneMic(boolean usePhoneMic) {
        logInfo("setUsePhoneMIC " + usePhoneMic);
        this.usePhoneMic.set(usePhoneMic);

        if (!this.connected.get() && this.usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        } else {
            BuiltinAudioRecorder.getInstance().removeStream(this);
        }
    }

    @Override
    public int read(final byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) {
        if (!open.get()) {
            return 0;
        }

        // Disconnected reads come from the phone-mic buffer, or return 0 when phone-mic use is
        // off.
        if (!connected.get()) {
            if (usePhoneMic.get()) {
                return phoneMicBuffer.read(buffer, offset, length);
            } else {
                return 0;
            }
        }

        // No leftover: take the next frame, copy what fits and keep the rest.
        if (bufferLength == 0) {
            ReceiveBuffer bufferObject = dataThread.pollFrame();
            if (bufferObject != null) {
                final int tmp = Math.min(length, bufferObject.offset);
                System.arraycopy(bufferObject.buffer, 0, buffer, offset, tmp);

                // Example: reading a 640-byte frame with length 256 returns 256 and leaves 384
                // bytes in the local buffer.
                if (bufferObject.offset > length) {
                    bufferLength = bufferObject.offset - length;
                    bufferOffset = 0;
                    System.arraycopy(bufferObject.buffer, length, this.buffer, 0, bufferLength);
                }
                // The frame goes back to the pool only after its bytes have been copied out.
                dataThread.recycleFrame(bufferObject);
                return tmp;
            } else {
                return 0;
            }
        } else {
            if (bufferLength >= length) {
                System.arraycopy(this.buffer, bufferOffset, buffer, offset, length);
                bufferOffset += length;
                bufferLength -= length;
                if (bufferLength == 0) {
                    bufferOffset = 0;
                }
                return length;
            } else {
                // The leftover is shorter than the request, so all of it is handed over and the
                // rest is filled from the next frame. Example: with 100 bytes left and length 256,
                // it copies 100, takes 156 from a 640-byte frame and keeps the other 484.
                final int tmp = length - bufferLength;
                System.arraycopy(this.buffer, bufferOffset, buffer, offset, bufferLength);
                int returnSize = bufferLength;
                bufferOffset = 0;
                bufferLength = 0;
                ReceiveBuffer bufferObject = dataThread.pollFrame();
                if (bufferObject != null) {
                    final int epilogue = Math.min(tmp, bufferObject.offset);
                    System.arraycopy(bufferObject.buffer, 0, buffer, offset + returnSize, epilogue);
                    returnSize += epilogue;

                    if (bufferObject.offset > tmp) {
                        bufferLength = bufferObject.offset - tmp;
                        bufferOffset = 0;
                        System.arraycopy(bufferObject.buffer, tmp, this.buffer, 0, bufferLength);
                    }
                    dataThread.recycleFrame(bufferObject);
                }
                return returnSize;
            }
        }
    }

    @Override
    public void write(final byte buffer[], final int offset, final int length) {
        // Phone-mic audio arrives here while the stream is registered with BuiltinAudioRecorder.
        phoneMicBuffer.write(buffer, offset, length);
    }
}
