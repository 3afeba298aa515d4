/*
 * Turns bytes passed to writePcm into queued audio frames on its own thread. writePcm puts the
 * bytes into a 16 KB ring buffer; run waits until service reports a connection and then calls
 * readFrame repeatedly until a disconnect or requestQuit. readFrame works in one of two ways. When
 * useFraming is false, it takes fixed 3200-byte blocks through AudioProcessing. Otherwise it
 * parses packets made of a 5-byte header whose first byte is the data type, a 4-byte size, a
 * 2-byte index, a body and a 4-byte trailer, and resamples the body according to type and mode.
 * Finished frames go to readyFrames, which keeps at most 32; consumers drain it with pollFrame and
 * hand frames back through recycleFrame.
 */
package com.branovik.hearbysee.bluetooth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import com.melsalio.hearbysee.AudioProcessing;
import com.melsalio.hearbysee.AudioResample;
import com.branovik.hearbysee.util.RingBuffer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class Smt32DataThread extends Thread {
	/**
	 * These static switches choose framed parsing, local playback, test output and the two dump
	 * files; Java initialises them to false.
	 */
	private static boolean useFraming;
	private static boolean playback;
	private static boolean testMode;
	private static boolean dumpInput;
	private static boolean dumpApm;

	/**
	 * Set by requestQuit from another thread and read by run's loops.
	 */
	private AtomicBoolean quit;
	private RingBuffer ringBuffer;

	// phone wrap frame...
	private int currentType;
	/**
	 * Index of the last framed packet, checked against each packet's own index; clearFrames resets
	 * it.
	 */
	private int frameIndex;

	// playback...
	private AudioResample resampler;
	private AudioProcessing apm;
	private AudioTrack audioTrack;
	/**
	 * Bytes still to be written before audioTrack.play is called; setDataType sets it to the
	 * track's buffer size.
	 */
	private int prebufferBytes;

	// statistics...
	private long byteCount;
	private long lastRateTime;

	private Smt32SppClient service;

	// for dump
	private FileOutputStream inputDump;
	private FileOutputStream apmDump;

	/**
	 * Frames ready for the consumer, oldest first, guarded by this list's own monitor.
	 */
	private final List<ReceiveBuffer> readyFrames;
	/**
	 * Frames handed back for reuse by enqueueFrame; guarded by readyFrames' monitor, not by this
	 * list's own.
	 */
	private final List<ReceiveBuffer> freeFrames;

	private int sampleRate;
	private int mode;

	private byte[] testPattern;

	Smt32DataThread(Smt32SppClient service, int sampleRate, int mode) {
		readyFrames = new ArrayList<>(32);
		freeFrames = new ArrayList<>(32);

		logInfo("Create DataThread");

		this.mode = mode;
		this.sampleRate = sampleRate;

		currentType = 0;

		byteCount = 0;
		lastRateTime = System.currentTimeMillis();
		ringBuffer = new RingBuffer(16 * 1024);
		this.service = service;
		quit = new AtomicBoolean(false);
		frameIndex = 0;

		// AudioProcessing is used only on the unframed path, so it is built only in that case, for
		// 16 kHz input.
		if (!useFraming) {
			// default 16kHz
			apm = new AudioProcessing(16000, 2, 2, true,
					true, false, true, false);
		}

		// In test mode run sends this pattern instead of reading frames; its values run from 0 to
		// 254, so 255 never appears.
		if (testMode) {
			// 4096 byte test buffer...
			testPattern = new byte[4096];
			for (int i = 0; i < testPattern.length; i++) {
				testPattern[i] = (byte) (i % 255);
			}
		}
	}

	/**
	 * Looks for the next packet header. It peeks 5 bytes and compares bytes 1 to 4 with
	 * FRAME_HEADER; byte 0 is the type and is not compared. On a mismatch only one byte is
	 * dropped, so the search slides through the stream a byte at a time. The 1000 one-millisecond
	 * waits are a budget for the whole call and are not reset after a skip, so roughly a second
	 * with fewer than 5 bytes available throws TimeoutException.
	 */
	private byte readType(final byte[] buffer) throws TimeoutException {
		int retry = 1000;
		for (; ; ) {
			if (ringBuffer.available() < 5) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignored) {
				}
				if (--retry <= 0) {
					throw new TimeoutException("No data ready");
				}
			} else {
				// peek
				ringBuffer.peek(buffer, 0, 5);
				boolean head = true;
				for (int i = 1; i < 5; i++) {
					if (BluetoothUuids.FRAME_HEADER[i] != buffer[i]) {
						head = false;
						break;
					}
				}
				if (head) {
					// skip 5
					final byte v = buffer[0];
					ringBuffer.skip(5);
					return v;
				} else {
					// skip 1
					ringBuffer.skip(1);
				}
			}
		}
	}

	/**
	 * Acts only when the type changes, rebuilding the resampler and, with playback on, the
	 * AudioTrack.
	 */
	private void setDataType(int type) {
		if (currentType != type) {
			logInfo("Data type change: " + currentType + " --> " + type);

			currentType = type;

			if (resampler != null) {
				resampler.release();
				resampler = null;
			}

			// mode 2 resamples to 32 kHz, any other mode to 16 kHz
			if (mode == 2) {
				// In mode 2, types 7 and 6 are resampled from 16 kHz and type 5 from 8 kHz; type 8
				// gets no resampler, and readFrame passes its body through. In other modes, type 8
				// goes from 32 kHz and type 5 from 8 kHz; types 7 and 6 get no resampler.
				if (7 == currentType) {
					resampler = new AudioResample(16000, 32000, 1);
				} else if (6 == currentType) {
					resampler = new AudioResample(16000, 32000, 1);
				} else if (5 == currentType) {
					resampler = new AudioResample(8000, 32000, 1);
				}
			} else {
				if (8 == currentType) {
					resampler = new AudioResample(32000, 16000, 1);
				} else if (5 == currentType) {
					resampler = new AudioResample(8000, 16000, 1);
				}
			}

			if (playback) {
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}

				final int rateToPlay;
				final int channel;
				if (8 == currentType) {
					rateToPlay = 16000;
					channel = AudioFormat.CHANNEL_OUT_STEREO;
				} else if (7 == currentType) {
					rateToPlay = 16000;
					channel = AudioFormat.CHANNEL_OUT_MONO;
				} else if (6 == currentType) {
					rateToPlay = 8000;
					channel = AudioFormat.CHANNEL_OUT_STEREO;
				} else if (5 == currentType) {
					rateToPlay = 8000;
					channel = AudioFormat.CHANNEL_OUT_MONO;
				} else {
					// Types other than 5 to 8 cannot be played; the RuntimeException is not caught
					// by readFrame and reaches run's general catch.
					throw new RuntimeException("Not support data type to play");
				}
				int max = AudioTrack.getMinBufferSize(rateToPlay, channel, AudioFormat.ENCODING_PCM_16BIT);
				// Twice the platform minimum, used both as the track buffer and as the prebuffer
				// count, so playback starts once one full buffer has been written.
				max = max * 2;
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rateToPlay,
						channel, AudioFormat.ENCODING_PCM_16BIT,
						max, AudioTrack.MODE_STREAM);
				prebufferBytes = max;
			}
		}
	}

	private static void logInfo(String msg) {
		Log.i("DBug", "[SMT32 DataThread] " + msg);
	}

	private static void logError(Throwable e) {
		Log.w("DBug", "[SMT32 DataThread] Handled Exception", e);
	}


	/**
	 * Reuses a free frame when one is available and copies at most the frame's capacity; a larger
	 * count is logged and cut short. The copied byte count is stored in frame.offset and the type
	 * argument in frame.length.
	 */
	private void enqueueFrame(byte[] buffer, int offset, int count,
							  int type, short peakValue, long timestamp) {
		synchronized (readyFrames) {
			ReceiveBuffer frame = null;
			if (freeFrames.size() > 0) {
				frame = freeFrames.remove(0);
			}
			if (frame == null) {
				frame = new ReceiveBuffer();
			}
			if (frame.buffer.length < count) {
				logInfo("Audio Frame too small then " + count);
			}
			frame.offset =  Math.min(frame.buffer.length, count);

			System.arraycopy(buffer, offset, frame.buffer, 0, frame.offset);
			frame.length = type;
			frame.peakValue = peakValue;
			frame.timestamp = timestamp;

			readyFrames.add(frame);

			// keep at most 32 frames
			while (readyFrames.size() > 32) {
				// Drops the oldest frames when the consumer falls behind; dropped frames are not
				// returned to freeFrames.
				readyFrames.remove(0);
			}
		}
	}

	/**
	 * Copies exactly count bytes from the ring buffer or throws. The 1000-wait budget covers the
	 * whole call, so a slow trickle can still time out. A null buffer or a count of 0 or less
	 * returns 0, and callers treat that as a failed read.
	 */
	private int readFully(final byte[] buffer, int offset, int count)
			throws EOFException, TimeoutException {
		if (count <= 0 || buffer == null) {
			return 0;
		}
		int retry = 1000;
		int left = count;
		while (left > 0) {
			while (ringBuffer.available() == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignored) {
				}
				if (--retry <= 0) {
					throw new TimeoutException("No data ready");
				}
			}
			final int read = ringBuffer.read(buffer, offset, left);
			if (read < 0) {
				logInfo("EOF");
				throw new EOFException("Unexpected EOF");
			} else {
				left -= read;
				offset += read;
			}
		}

		return count;
	}

	private void closeDumps() {
		if (dumpInput && inputDump != null) {
			try {
				inputDump.close();
			} catch (IOException e) {
				logError(e);
			}
			inputDump = null;
		}
		if (dumpApm && apmDump != null) {
			try {
				apmDump.close();
			} catch (IOException e) {
				logError(e);
			}
			apmDump = null;
		}
	}

	/**
	 * Builds one frame. It returns the frame size (samples on the unframed path, body bytes on the
	 * framed one), 0 for a framed packet with an empty body, and -1 on disconnect, timeout, EOF,
	 * or a bad header, size or trailer.
	 */
	private int readFrame() {
		if (!service.isConnected()) {
			return -1;
		}

		try {
			final byte[] buffer = new byte[1* 1024 * 1024];

			// Unframed path: gathers 3200 bytes, retrying only when a read returns 0, and at most
			// 500 times.
			if (!useFraming) {
				int left = 3200;
				int offset = 0;
				int retry = 500;
				while (left > 0) {
					final int read = ringBuffer.read(buffer, offset, left);
					if (read < 0) {
						logInfo("EOF");
						return -1;
					} else if (read == 0) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ignored) {
						}
						if (--retry <= 0) {
							throw new TimeoutException("No data ready");
						}
					}

					left -= read;
					offset += read;
				}

				int out = 3200;
				if (null != apm) {
					// The processor may return fewer bytes than it was given; zero output abandons
					// this block.
					final ByteBuffer outBuffer = apm.process(buffer, 0, 3200);
					out = outBuffer.limit();
					if (out == 0) {
						logInfo("APM no output data");
						return -1;
					} else {
						// reset position...
						outBuffer.position(0);
						outBuffer.get(buffer, 0, out);
					}
				}

				if (dumpApm && apmDump != null) {
					try {
						apmDump.write(buffer, 0, out);
					} catch (IOException e) {
						logError(e);
					}
				}

				// out counts bytes, so the number of 16-bit samples is out / 2; for example, 3200
				// bytes give 1600 samples.
				final int sampleCount = out / 2;

				// keep one of every two 16-bit samples
				for (int i = 0; i < sampleCount; i += 2) {
					buffer[i] = buffer[i * 2];
					buffer[i + 1] = buffer[i * 2 + 1];
				}

				enqueueFrame(buffer, 0, sampleCount, 0, (short) 0, 0);

				if (playback) {
					if (audioTrack != null) {
						audioTrack.write(buffer, 0, 3200);
						// check play
						if (prebufferBytes > 0) {
							prebufferBytes -= 3200;
							if (prebufferBytes <= 0) {
								audioTrack.play();
							}
						}
					}
				}

				return sampleCount;
			}

			final byte type = readType(buffer);
			// Types outside 1 to 31 abort this packet; readType has already consumed the header.
			if (type < 1 || type > 31) {
				logInfo("Type check failed: " + type);
				return -1;
			}

			// read size field
			if (4 != readFully(buffer, 0, 4)) {
				logInfo("Error read size");
				return -1;
			}
			final ByteBuffer wrap = ByteBuffer.wrap(buffer, 0, 4);
			// Read big-endian, ByteBuffer's default. The size counts the whole packet: 5 header, 4
			// size, 2 index and 4 trailer bytes make the 15 subtracted, so a size of 335 means a
			// 320-byte body.
			final int finalSize = wrap.getInt();
			if (finalSize < 15) {
				logInfo("Size check failed: " + finalSize);
				return -1;
			}
			final int bodySize = finalSize - 15;

			// read index
			if (2 != readFully(buffer, 0, 2)) {
				logInfo("Error read index");
				return -1;
			}
			ByteBuffer header = ByteBuffer.wrap(buffer, 0, 2);
			final short index = header.getShort();

			// 读取体部数据信息 ... bodySize
			final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(
					Math.min(bodySize, buffer.length));
			int read;
			int left = bodySize;
			int retry = 500;
			// The body is read in chunks no larger than the scratch buffer and collected in
			// bodyStream; each zero-byte read uses one of 500 one-millisecond retries.
			int count = (bodySize > buffer.length) ? buffer.length : bodySize;
			if (count > 0) {
				read = ringBuffer.read(buffer, 0, count);
				if (read < 0) {
					logInfo("EOF");
					return -1;
				} else {
					while (left > 0) {
						// write to stream ...
						bodyStream.write(buffer, 0, read);

						left -= read;

						count = (left > buffer.length) ? buffer.length : left;
						read = ringBuffer.read(buffer, 0, count);
						if (read < 0) {
							logInfo("EOF");
							return -1;
						}

						if (read == 0) {
							// read nothing, try again
							try {
								Thread.sleep(1);
							} catch (InterruptedException ignored) {
							}
							if (--retry <= 0) {
								throw new TimeoutException("No data ready");
							}
						}
					}
				}
			}

			// read foot
			if (4 != readFully(buffer, 0, 4)) {
				logInfo("Error read foot");
				return -1;
			}
			// check foot
			for (int i = 0; i < 4; i++) {
				// If any byte differs from FRAME_TRAILER the packet is discarded, although its
				// body has already been consumed.
				if (BluetoothUuids.FRAME_TRAILER[i] != buffer[i]) {
					logInfo("Foot check failed");
					return -1;
				}
			}

			// Index 0 restarts the count. Any other index should be one more than the last; a gap
			// is logged and the local count is taken from the packet.
			if (bodySize != 0) {
				// not empty body
				if (index == 0) {
					frameIndex = 0;
				} else {
					frameIndex++;
					if (frameIndex != index) {
						logInfo("Frame index error: " + frameIndex + " vs " + index);
						frameIndex = index;
					}
				}
				// Wraps the count back to 0 when it reaches Short.MAX_VALUE.
				if (frameIndex >= Short.MAX_VALUE) {
					frameIndex = 0;
				}

				setDataType(type);
				if (8 == type) {
					if (mode == 2 && sampleRate == 16000) {
						enqueueFrame(bodyStream.toByteArray(), 0, bodySize,
								0, (short) index, 0);
					} else if (mode == 1 && sampleRate == 16000 && null != resampler) {
						// Going from 32 kHz to 16 kHz halves the samples: a 640-byte body is 320
						// input samples and gives at most 160 output samples, and read*2 turns the
						// returned sample count into bytes.
						final byte[] input = bodyStream.toByteArray();
						final byte[] output = new byte[bodySize / 2];
						read = resampler.process(input, bodySize / 2, output, bodySize / 4);
						// 16bit...
						enqueueFrame(output, 0, read * 2,
								0, (short) index, 0);
					} else {
						throw new RuntimeException("Format not support yet!");
					}
				} else if (7 == type) {
					if (mode == 2 && sampleRate == 16000 && resampler != null) {
						final byte[] input = bodyStream.toByteArray();
						final byte[] output = new byte[bodySize * 2];
						read = resampler.process(input, bodySize / 2, output, bodySize);
						// 16bit...
						enqueueFrame(output, 0, read * 2,
								0, (short) index, 0);
					} else if (mode == 1 && sampleRate == 16000) {
						enqueueFrame(bodyStream.toByteArray(), 0, bodySize,
								0, (short) index, 0);
					} else {
						throw new RuntimeException("Format not support yet!");
					}
				} else if (6 == type) {
					if (mode == 2 && sampleRate == 16000 && resampler != null) {
						final byte[] input = bodyStream.toByteArray();
						final byte[] output = new byte[bodySize * 2];
						read = resampler.process(input, bodySize / 2, output, bodySize);
						enqueueFrame(output, 0, read * 2,
								0, (short) index, 0);
					} else if (mode == 1 && sampleRate == 16000 && resampler != null) {
						enqueueFrame(bodyStream.toByteArray(), 0, bodySize,
								0, (short) index, 0);
					} else {
						throw new RuntimeException("Format not support yet!");
					}
				} else if (5 == type) {
					if (mode == 2 && sampleRate == 16000 && resampler != null) {
						// Going from 8 kHz to 32 kHz quadruples the samples: a 320-byte body is
						// 160 samples, and the output array of bodySize*4 = 1280 bytes has room
						// for 640.
						final byte[] input = bodyStream.toByteArray();
						final byte[] output = new byte[bodySize * 4];
						read = resampler.process(input, bodySize / 2, output, bodySize * 2);
						// 16bit...
						enqueueFrame(output, 0, read * 2,
								0, (short) index, 0);
					} else if (mode == 1 && sampleRate == 16000 && resampler != null) {
						final byte[] input = bodyStream.toByteArray();
						final byte[] output = new byte[bodySize * 2];
						read = resampler.process(input, bodySize / 2, output, bodySize);
						enqueueFrame(output, 0, read * 2,
								0, (short) index, 0);
					} else {
						throw new RuntimeException("Format not support yet!");
					}
				} else {
					logInfo("Not supported data type: " + type);
				}

				// Playback receives the raw body, before any resampling.
				if (playback) {
					if (audioTrack != null) {
						audioTrack.write(bodyStream.toByteArray(), 0, bodySize);

						if (prebufferBytes > 0) {
							prebufferBytes -= bodySize;
							if (prebufferBytes <= 0) {
								audioTrack.play();
							}
						}
					}
				}
				return bodySize;
			}
			// Empty body: a short pause and then 0, after which run waits another 10 ms.
			try {
				Thread.sleep(1);
			} catch (InterruptedException ignored) {
			}
			return 0;
		} catch (IOException | TimeoutException e) {
			// Timeouts are expected while the link is idle, so they are logged briefly without a
			// stack trace.
			if ("No data ready".equals(e.getMessage())) {
				logInfo(" -_-! -_-!  No data ready");
				return -1;
			}
			// report error
			logError(e);
			return -1;
		}
	}

	private void openDumps() {
		final Date date = new Date();
		// Both dump file names use the timestamp taken here; the pattern kk gives hours 1 to 24.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
		final File dir = Environment.getExternalStorageDirectory();
		if (dumpInput) {
			if (inputDump != null) {
				try {
					inputDump.close();
				} catch (IOException e) {
					logError(e);
				}
				inputDump = null;
			}

			final File dumpDir = new File(dir, "HostDump");
			// Files go under HostDump in external storage. If the directory cannot be made or a
			// file cannot be opened, that dump stays null and its writes are skipped.
			if (dumpDir.exists() || dumpDir.mkdirs()) {
				final String fileString = sdf.format(date);
				final File dat = new File(dumpDir, fileString + "_spp.pcm");
				try {
					inputDump = new FileOutputStream(dat);
				} catch (FileNotFoundException e) {
					logError(e);
				}
			}
		}
		if (dumpApm) {
			if (apmDump != null) {
				try {
					apmDump.close();
				} catch (IOException e) {
					logError(e);
				}
				apmDump = null;
			}
			final File dumpDir = new File(dir, "HostDump");
			if (dumpDir.exists() || dumpDir.mkdirs()) {
				final String fileString = sdf.format(date);
				final File dat = new File(dumpDir, fileString + "_apm.pcm");
				try {
					apmDump = new FileOutputStream(dat);
				} catch (FileNotFoundException e) {
					logError(e);
				}
			}
		}
	}

	/**
	 * Only readyFrames is cleared; freeFrames and the ring buffer keep their contents.
	 */
	void clearFrames() {
		frameIndex = 0;
		synchronized (readyFrames) {
			readyFrames.clear();
		}
	}

	/**
	 * Takes back a consumed frame for reuse by enqueueFrame; null is ignored.
	 */
	void recycleFrame(ReceiveBuffer frame) {
		synchronized (readyFrames) {
			if (frame != null) {
				freeFrames.add(frame);
			}
		}
	}

	/**
	 * byteCount and lastRateTime are changed only here and are reset after each report.
	 */
	public void writePcm(final byte[] b, int off, int len) {
		if (b == null || len <= 0) {
			return;
		}
		
		byteCount += len;
		final long time = System.currentTimeMillis() - lastRateTime;
		if (time > 10000) {
			// rate is in hundredths of KB/s: 320000 bytes over 10000 ms give
			// 320000*100000/(10000*1024) = 3125, printed as 31.25 KB/s.
			final long rate = byteCount * 100000L / (time * 1024);
			final String msg = String.format(Locale.getDefault(),
					"Bitrate: %4d.%02d KB/s",
					rate / 100,
					rate % 100);
			logInfo(msg);

			byteCount = 0;
			lastRateTime = System.currentTimeMillis();
		}

		// A write that does not fit completely is only logged.
		if (ringBuffer.write(b, off, len) != len) {
			logInfo("Ring Buffer Full");
		}

		if (dumpInput && inputDump != null) {
			try {
				inputDump.write(b, off, len);
			} catch (IOException e) {
				logError(e);
			}
		}
	}

	ReceiveBuffer pollFrame() {
		synchronized (readyFrames) {
			if (readyFrames.size() > 0) {
				return readyFrames.remove(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * The interrupt cuts short a sleep in run; the loops then see quit and end.
	 */
	void requestQuit() {
		logInfo("Quit");
		quit.set(true);
		interrupt();
	}

	@Override
	public void run() {
		logInfo("Data thread run");

		if (service == null) {
			logInfo("Null service");
			return;
		}

		while (!quit.get()) {

			// Polls the connection every 200 ms; setting quit also ends the wait.
			while (!service.isConnected() && !quit.get()) {
				// sleep && continue
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignored) {
				}
			}

			// Waits 600 ms after connecting before the dumps are opened and reading starts.
			try {
				Thread.sleep(600);
			} catch (InterruptedException ignored) {
			}
			openDumps();

			while (!quit.get()) {
				try {
					if (testMode) {
						service.forwardData(testPattern);
					} else {
						// readFrame returns 0 only for an empty framed packet; a result of -1 does
						// not pause here.
						if (readFrame() == 0) {
							Thread.sleep(10);
						}
					}
				} catch (Exception e) {
					// Every exception, including the RuntimeExceptions from setDataType and the
					// type branches, is logged and reading continues.
					logError(e);
				}

				// A disconnect leaves the inner loop; the dumps are closed and the outer loop
				// waits for the next connection.
				if (!service.isConnected()) {
					break;
				}
			}

			closeDumps();
		}

		// After quit, the resampler and the processor are released and the ring buffer reference
		// is dropped.
		if (resampler != null) {
			resampler.release();
			resampler = null;
		}
		if (apm != null) {
			apm.release();
			apm = null;
		}
		ringBuffer = null;

		logInfo("Data thread exit");
	}

	@Override
	public synchronized void start() {
		super.start();
	}
}
