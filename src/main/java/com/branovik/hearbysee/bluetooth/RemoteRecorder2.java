/*
 * Serves audio bytes from one of two sources, chosen on each read. When connected, it uses frames
 * polled from an AudioDataThread; when disconnected with the phone microphone enabled, it uses
 * bytes placed into a 2 MiB ring buffer through write(). The stream registers with the
 * BuiltinAudioRecorder singleton in that disconnected-with-microphone case, and each setter
 * re-applies the rule after a change, removing the stream otherwise. A frame larger than the
 * caller's request is split, and its tail is kept in an overflow array for later reads.
 */
package com.branovik.hearbysee.bluetooth;

import android.util.Log;

import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.audio.WritableInputStream;
import com.branovik.hearbysee.util.RingBuffer;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

class RemoteRecorder2 extends WritableInputStream {
    private final AtomicBoolean usePhoneMic;
    private final AtomicBoolean connected;
    private final AudioDataThread chunks;

    /**
     * Holds the unread tail of the last frame. overflowPos marks where the tail starts and
     * overflowLength how many bytes remain.
     */
    private final byte[] overflow = new byte[2*1024*1024];
    private int overflowPos = 0;
    private int overflowLength = 0;

    private final RingBuffer ringBuffer;

    /**
     * Only the disconnected-with-microphone case registers here; in every other case the stream is
     * simply not added.
     */
    RemoteRecorder2(AudioDataThread chunks, boolean connected, boolean usePhoneMic) {
        log("Create");
        this.chunks = chunks;
        this.connected = new AtomicBoolean(connected);
        this.usePhoneMic = new AtomicBoolean(usePhoneMic);
        ringBuffer = new RingBuffer(2*1024*1024);
        if (!connected && usePhoneMic) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        }
    }

    private void log(String str) {
        Log.i("DBug", "[RemoteRecorder] " + str);
    }

    public void setConnected(boolean newState) {
        log("setConnected " + newState);
        connected.set(newState);

        if (!connected.get() && usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        }
        else {
            BuiltinAudioRecorder.getInstance().removeStream((InputStream)this);
        }
    }

    public void setUsePhoneMic(boolean newState) {
        log("setUsePhoneMIC " + newState);
        usePhoneMic.set(newState);

        if (!connected.get() && usePhoneMic.get()) {
            BuiltinAudioRecorder.getInstance().addStream(this);
        }
        else {
            BuiltinAudioRecorder.getInstance().removeStream((InputStream)this);
        }
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public  int read(byte[] buffer, int offset, int length) {
        // Returns 0, not -1, when closed or when no data is ready, so 0 never signals end of
        // stream.
        if (!this.open.get()) {
            return 0;
        }

        if (!connected.get()) {
            if (usePhoneMic.get()) {
                return ringBuffer.read(buffer, offset, length);
            }
            else {
                return 0;
            }

        }
        else {
            if (overflowLength == 0) {
                ReceiveBuffer receiveBuffer = chunks.pollFrame();
                if (receiveBuffer != null) {
                    // receiveBuffer.offset serves as the frame's byte count. Example: a 512-byte
                    // request against a 1280-byte frame copies 512 bytes and leaves 768 in
                    // overflow.
                    final int len = Math.min(length, receiveBuffer.offset);
                    System.arraycopy(receiveBuffer.buffer, 0, buffer, offset, len);
                    if (receiveBuffer.offset > length) {
                        overflowPos = 0;
                        overflowLength = receiveBuffer.offset - length;
                        System.arraycopy(receiveBuffer.buffer, length, overflow, 0, overflowLength);
                    }

                    // The frame goes back to the thread only after its bytes have been copied out.
                    chunks.recycleFrame(receiveBuffer);
                    return len;
                }

            }
            else if (overflowLength >= length){
                System.arraycopy(overflow, overflowPos, buffer, offset, length);
                overflowPos += length;
                overflowLength -= length;
                if (overflowLength == 0) overflowPos = 0;
                return length;
            }
            else {
                // Continuing, with 256 bytes left and a 512-byte request, those 256 are copied and
                // the other 256 come from a new frame. A 1280-byte frame then leaves 1024 in
                // overflow and the call returns 512; with no frame, only 256 are returned.
                final int orgOverflowLength = overflowLength;
                final int neededLength = length - overflowLength;
                System.arraycopy(overflow, overflowPos, buffer, offset, overflowLength);
                overflowPos = 0;
                overflowLength = 0;
                ReceiveBuffer receiveBuffer = chunks.pollFrame();
                if (receiveBuffer != null) {
                    final int len = Math.min(neededLength, receiveBuffer.offset);
                    System.arraycopy(receiveBuffer.buffer, 0, buffer, offset + orgOverflowLength, len);
                    if (receiveBuffer.offset > neededLength) {
                        overflowPos = 0;
                        overflowLength = receiveBuffer.offset - neededLength;
                        System.arraycopy(receiveBuffer.buffer, neededLength, overflow, 0, overflowLength);
                    }

                    chunks.recycleFrame(receiveBuffer);
                    return len + orgOverflowLength;
                }
                else {
                    return orgOverflowLength;
                }

            }
        }

        return 0;
    }

    @Override
    public void write(final byte[] buffer, int offset, int length) {
        ringBuffer.write(buffer, offset, length);
    }
}
