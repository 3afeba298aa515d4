/*
 * Serves audio to a reader from one of two sources: frames polled from the data thread while the
 * link is connected, or bytes written into micBuffer while it is disconnected and phone-mic use is
 * on. The constructor, setConnected and setUsePhoneMic add the stream to BuiltinAudioRecorder when
 * that second case holds, and the two setters remove it otherwise. When a frame is larger than a
 * read asks for, its tail is kept in buffer and drained by the next reads before another frame is
 * polled.
 */
package com.branovik.hearbysee.bluetooth;

import android.util.Log;

import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.audio.WritableInputStream;
import com.branovik.hearbysee.util.RingBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

class Smt32RemoteRecorder extends WritableInputStream {

	private Smt32DataThread dataThread;
	private final AtomicBoolean usePhoneMic;
	private final AtomicBoolean connected;

	/**
	 * Holds the unread tail of the last polled frame, always written from index 0. readPos is
	 * where the next byte comes from, and pendingBytes is how many bytes remain.
	 */
	private byte[] buffer;
	private int readPos;
	private int pendingBytes;
	private final RingBuffer micBuffer;

	Smt32RemoteRecorder(Smt32DataThread dataThread, boolean connected, boolean usePhoneMic) {
		logMessage("Create");

		buffer = new byte[2 * 1024 * 1024];
		readPos = 0;
		pendingBytes = 0;

		this.dataThread = dataThread;
		this.connected = new AtomicBoolean(connected);
		this.usePhoneMic = new AtomicBoolean(usePhoneMic);
		micBuffer = new RingBuffer(2 * 1024 * 1024);

		// Only the disconnected, phone-mic case registers. A connected stream gets its data from
		// dataThread frames instead.
		if (!connected) {
			if (usePhoneMic) {
				BuiltinAudioRecorder.getInstance().addStream(this);
			}
		}
	}

	private void logMessage(String msg) {
		Log.i("DBug", "[SMT32 RemoteRecorder] " + msg);
	}

	public void setConnected(boolean connected) {
		logMessage("setConnected " + connected);

		this.connected.set(connected);
		if (!this.connected.get() && usePhoneMic.get()) {
			BuiltinAudioRecorder.getInstance().addStream(this);
		} else {
			BuiltinAudioRecorder.getInstance().removeStream(this);
		}
	}

	public void setUsePhoneMic(boolean usePhoneMic) {
		logMessage("setUsePhoneMIC " + usePhoneMic);

		this.usePhoneMic.set(usePhoneMic);
		if (!connected.get() && this.usePhoneMic.get()) {
			BuiltinAudioRecorder.getInstance().addStream(this);
		} else {
			BuiltinAudioRecorder.getInstance().removeStream(this);
		}
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		// Returns 0 rather than -1 when closed or when no data is ready, so a caller never sees an
		// end of stream.
		if (!open.get()) {
			return 0;
		}

		if (!connected.get()) {
			if (usePhoneMic.get()) {
				return micBuffer.read(buffer, offset, length);
			} else {
				return 0;
			}
		}

		// Nothing is left over, so take a fresh frame. item.offset is used as the frame's byte
		// count.
		if (pendingBytes == 0) {
			final ReceiveBuffer item = dataThread.pollFrame();
			if (item != null) {
				int output = Math.min(length, item.offset);

				System.arraycopy(item.buffer, 0, buffer, offset, output);
				// Example: length 1000 and a frame of 1500 bytes: 1000 go to the caller and the
				// last 500 are kept with readPos 0.
				if (item.offset > length) {
					readPos = 0;
					pendingBytes = item.offset - length;
					System.arraycopy(item.buffer, length, this.buffer, 0, pendingBytes);
				}

				// The frame goes back to the thread only after both copies, because its buffer is
				// reused.
				dataThread.recycleFrame(item);
				return output;
			} else {
				return 0;
			}
		}

		if (pendingBytes >= length) {
			System.arraycopy(this.buffer, readPos, buffer, offset, length);

			readPos += length;
			pendingBytes -= length;
			if (pendingBytes == 0) {
				// Resetting to 0 keeps the invariant that a new tail always starts at index 0.
				readPos = 0;
			}

			return length;
		}

		// Example: 500 pending and length 1000 give left 500. The 500 pending bytes are copied
		// first, then up to 500 from a new frame go right after them.
		final int left = length - pendingBytes;
		// first return...
		System.arraycopy(this.buffer, readPos, buffer, offset, pendingBytes);
		readPos = 0;
		pendingBytes = 0;


		final ReceiveBuffer item = dataThread.pollFrame();
		if (item != null) {
			int output = Math.min(left, item.offset);

			System.arraycopy(item.buffer, 0, buffer, offset + (length - left), output);
			if (item.offset > left) {
				readPos = 0;
				pendingBytes = item.offset - left;
				System.arraycopy(item.buffer, left, this.buffer, 0, pendingBytes);
			}

			dataThread.recycleFrame(item);
			return (length - left) + output;
		} else {
			// No new frame: only the leftover bytes are returned.
			return length - left;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		micBuffer.write(b, off, len);
	}
}
