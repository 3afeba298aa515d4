/*
 * Pulls framed audio from the Bluetooth connection, turns it into PCM and queues it for a
 * consumer. Bytes arrive through pushAudio into a ring buffer. For each frame, the run loop writes
 * a request to the peer, and readFrame then parses the reply from that buffer. Raw PCM types pass
 * through the resampler straight into the frame queue, while compressed types go to a FLAC or AMR
 * decoder whose output comes back through onDecodeData, in some cases via an APM processor that
 * returns audio through onProcessedData. Consumers take frames with pollFrame and hand them back
 * with recycleFrame, both under the filledFrames lock, and repeated read errors flip the
 * connection's audio routing until a clean frame flips it back.
 */
package com.branovik.hearbysee.bluetooth;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.melsalio.hearbysee.AudioResample;
import com.melsalio.hearbysee.FlacDecoder;
import com.melsalio.sai.ApmProcessor;
import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.FeatureFlags;
import com.branovik.hearbysee.UIManager;
import com.branovik.hearbysee.decoder.AmrNbDecoder;
import com.branovik.hearbysee.decoder.AmrWbDecoder;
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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the decoder and APM listener interfaces so that decoded and processed audio calls
 * back into this object and lands in the same frame queue as raw payloads.
 */
class AudioDataThread extends Thread implements FlacDecoder.DecodeDataListener,
        AmrNbDecoder.OnDecodeListener, AmrWbDecoder.OnDecodeListener, ApmProcessor.ApmProcessorListener {
    /**
     * When true, an APM processor is created, mono audio of codec types 29 and 55 is routed
     * through it, and queued frames are written to the post dump instead of the raw dump.
     */
    private static final boolean debug = FeatureFlags.NOTIFICATION_ENABLED;

    /**
     * Every dispatch branch accepts only a sampleRate of 16000. A channelCount of 2 selects a
     * resampler target of 32000, and any other value selects 16000.
     */
    private int sampleRate;
    private int channelCount;

    /**
     * Filled by pushAudio and drained by readFully and readFrame; it holds 16 KiB.
     */
    private RingBuffer ringBuffer;

    /**
     * Bytes and start time of the current bitrate window logged by pushAudio.
     */
    private long byteCount;
    private long lastReportTime;

    /**
     * Raised by read errors and frame-index gaps, cleared by an index-0 or in-sequence frame; run
     * compares it with 3 to decide audio routing.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Mirrors the routing last requested from the connection, so run calls setAudioRouting only
     * when the state changes; start and reset set it to true.
     */
    private AtomicBoolean stalled = new AtomicBoolean(false);

    private AudioResample resampler;
    /**
     * Type byte of the last frame switched to. It starts at 0, which no frame can carry, so the
     * first frame always builds a decoder.
     */
    private int codecType;
    private FlacDecoder flacDecoder;
    private AmrNbDecoder decoderB;
    private AmrWbDecoder decoderD;

    /**
     * Frames waiting for the consumer, capped at 32, plus a pool of spare buffers for reuse; both
     * lists are guarded by the filledFrames lock.
     */
    private final List<ReceiveBuffer> filledFrames = new ArrayList<>(32);
    private final List<ReceiveBuffer> freeFrames = new ArrayList<>(32);

    /**
     * Null unless openDumpFiles opened them; each write is skipped while the stream is null.
     */
    private FileOutputStream dumpStream;
    private FileOutputStream postDumpStream;

    /**
     * Set once by quit; every loop in run checks it before continuing.
     */
    private AtomicBoolean quitRequested;
    /**
     * Set by setApmInfo or requestApmUpdate and cleared by run when it sends apmInfo to the peer.
     */
    private AtomicBoolean apmPending = new AtomicBoolean(false);
    /**
     * Index of the last accepted frame, used to detect gaps in the 2-byte frame index.
     */
    private int frameIndex;

    private ApmProcessor apmProcessor;
    private String apmInfo;

    private SppClientImpl connection;

    /**
     * Only stores state and allocates the ring buffer; error counting and routing are initialised
     * in start, which must be called to run the loop.
     */
    AudioDataThread(SppClientImpl connection, int sampleRate, int channelCount) {
        logInfo("Create DataThread");

        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.codecType = 0x00;

        byteCount = 0;
        lastReportTime = System.currentTimeMillis();
        ringBuffer = new RingBuffer(16 * 1024);

        this.connection = connection;
        quitRequested = new AtomicBoolean(false);
        frameIndex = 0;

        apmInfo = null;

        if (debug) {
            apmProcessor = new ApmProcessor(connection.getContext());
            apmProcessor.setListener(this);
        }
    }

    private static void logError(Throwable throwable) {
        Log.w("DBug", "[DataThread] Handled Exception", throwable);
    }

    /**
     * Copies a decoder buffer from position 0 up to its limit into a pooled ReceiveBuffer and
     * appends it to the queue, dumping the same bytes when a dump stream is open.
     */
    private void enqueueBuffer(ByteBuffer audio, int flags, short mask, long param) {

        synchronized (filledFrames) {
            ReceiveBuffer frameReceiving;
            if (freeFrames.size() > 0) {
                frameReceiving = freeFrames.remove(0);
            } else {
                frameReceiving = new ReceiveBuffer();
            }

            // Input longer than the pooled buffer is only logged here; the copy below truncates it
            // to the buffer length.
            if (frameReceiving.buffer.length < audio.limit()) {
                logInfo("Audio Frame too small then " + audio.limit());
            }

            // offset receives the number of bytes actually copied, while length, peakValue and
            // timestamp take the flags, mask and param arguments.
            frameReceiving.offset = Math.min(frameReceiving.buffer.length, audio.limit());
            // Rewinds to 0 regardless of the current position, so the whole content up to the
            // limit is copied.
            audio.position(0);
            audio.get(frameReceiving.buffer, 0, frameReceiving.offset);
            frameReceiving.length = flags;
            frameReceiving.peakValue = mask;
            frameReceiving.timestamp = param;

            filledFrames.add(frameReceiving);

            // With debug set, queued frames go to the post dump, because dumpStream is then used
            // in onDecodeData for audio before APM processing.
            if (debug) {
                if (postDumpStream != null) {
                    try {
                        postDumpStream.write(frameReceiving.buffer, 0, frameReceiving.offset);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
            } else {
                if (dumpStream != null) {
                    try {
                        dumpStream.write(frameReceiving.buffer, 0, frameReceiving.offset);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
            }

            // Oldest frames are dropped once more than 32 are queued. Dropped frames are not put
            // back into freeFrames, so the pool regains buffers only through recycleFrame.
            while (filledFrames.size() > 32) {
                filledFrames.remove(0);
            }
        }
    }

    /**
     * Same as enqueueBuffer but copies from an array slice; used for raw payloads, resampler
     * output and APM output.
     */
    private void enqueueFrame(byte[] data, int offset, int size, int flags, short mask, long param) {

        synchronized (filledFrames) {
            ReceiveBuffer frameReceiving;
            if (freeFrames.size() > 0) {
                frameReceiving = freeFrames.remove(0);
            } else {
                frameReceiving = new ReceiveBuffer();
            }

            if (frameReceiving.buffer.length < size) {
                logInfo("Audio Frame too small then " + size);
            }

            frameReceiving.offset = Math.min(frameReceiving.buffer.length, size);
            System.arraycopy(data, offset, frameReceiving.buffer, 0, frameReceiving.offset);
            frameReceiving.length = flags;
            frameReceiving.peakValue = mask;
            frameReceiving.timestamp = param;

            filledFrames.add(frameReceiving);

            if (debug) {
                if (postDumpStream != null) {
                    try {
                        postDumpStream.write(frameReceiving.buffer, 0, frameReceiving.offset);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
            } else {
                if (dumpStream != null) {
                    try {
                        dumpStream.write(frameReceiving.buffer, 0, frameReceiving.offset);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
            }

            while (filledFrames.size() > 32) {
                filledFrames.remove(0);
            }
        }
    }

    /**
     * Blocks until size bytes have been copied from the ring buffer into buffer at offset, and
     * returns 0 for a null buffer or a non-positive size. Each empty poll sleeps 1 ms and uses one
     * of 1000 retries shared across the whole call, so about one second of total waiting raises
     * TimeoutException with the message readFrame checks for. A negative read raises EOFException.
     */
    private int readFully(byte[] buffer, int offset, int size) throws EOFException, TimeoutException {
        if (size <= 0 || buffer == null) {
            return 0;
        }

        int ret = 0;
        int readed = 0;
        int readable;
        int readableTimeout = 1000;

        readable = size;

        while (readable > 0) {
            ret = ringBuffer.available();
            if (ret == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Ignore
                }

                if (--readableTimeout <= 0) {
                    throw new TimeoutException("No data ready");
                }

                continue;
            }

            ret = ringBuffer.read(buffer, offset + readed, size - readed);
            if (ret < 0) {
                logInfo("EOF");
                throw new EOFException("Unexpected EOF");
            } else {
                readed += ret;
            }

            readable = size - readed;
        }

        return readed;
    }

    /**
     * Rebuilds the decoding chain when the frame type changes and returns at once when it repeats.
     * Every existing decoder and the resampler are released first. A resampler is then chosen from
     * the type and channelCount, and exactly one decoder is created: AmrWbDecoder for 31,
     * AmrNbDecoder for 30, and FlacDecoder for every other type.
     */
    private void switchCodec(int codecType) {
        if (this.codecType == codecType) {
            return;
        }

        logInfo("Flac decoder change: " + this.codecType + " --> " + codecType);
        this.codecType = codecType;

        UIManager uim = UIManager.peekInstance();
        if (uim != null) {
            // UI playback is enabled only while type 30 or 31 is active.
            uim.setPlaybackEnabled(30 == this.codecType || 31 == this.codecType);
        }

        if (flacDecoder != null) {
            flacDecoder.release();
            flacDecoder = null;
        }

        if (decoderB != null) {
            decoderB.stopCodec();
            decoderB.release();
            decoderB = null;
        }
        if (decoderD != null) {
            decoderD.stopCodec();
            decoderD.release();
            decoderD = null;
        }

        if (resampler != null) {
            resampler.release();
            resampler = null;
        }

        // Types with no entry here (8, 28 and 55 for two channels; 7, 27 and 31 for one) leave
        // resampler null, and their branches in readFrame and onDecodeData queue the data without
        // resampling.
        if (channelCount == 2) {
            if (9 == this.codecType) {
                resampler = new AudioResample(64000, 32000, 1);
            } else if (7 == this.codecType) {
                resampler = new AudioResample(16000, 32000, 1);
            } else if (5 == this.codecType) {
                resampler = new AudioResample(8000, 32000, 1);
            } else if (29 == this.codecType) {
                resampler = new AudioResample(64000, 32000, 1);
            } else if (27 == this.codecType) {
                resampler = new AudioResample(16000, 32000, 1);
            } else if (31 == this.codecType) {
                resampler = new AudioResample(16000, 32000, 1);
            } else if (25 == this.codecType) {
                resampler = new AudioResample(8000, 32000, 1);
            } else if (30 == this.codecType) {
                resampler = new AudioResample(8000, 32000, 1);
            }
        } else {
            if (9 == this.codecType) {
                resampler = new AudioResample(64000, 16000, 1);
            } else if (8 == this.codecType) {
                resampler = new AudioResample(32000, 16000, 1);
            } else if (5 == this.codecType) {
                resampler = new AudioResample(8000, 16000, 1);
            } else if (29 == this.codecType) {
                resampler = new AudioResample(64000, 16000, 1);
            } else if (55 == this.codecType) {
                // This is the only resampler built with 4 as its last argument; onDecodeData
                // handles this type's data in 8-byte groups.
                resampler = new AudioResample(8000, 16000, 4);
            } else if (28 == this.codecType) {
                resampler = new AudioResample(32000, 16000, 1);
            } else if (25 == this.codecType) {
                resampler = new AudioResample(8000, 16000, 1);
            } else if (30 == this.codecType) {
                resampler = new AudioResample(8000, 16000, 1);
            }
        }

        if (31 == this.codecType) {
            decoderD = new AmrWbDecoder(this);
            decoderD.startCodec();
        }  else if (30 == this.codecType) {
            decoderB = new AmrNbDecoder(this);
            decoderB.startCodec();
        } else {
            flacDecoder = new FlacDecoder(this);
            flacDecoder.prepare();
        }
    }

    private static void logInfo(String message) {
        Log.i("DBug", "[DataThread] " + message);
    }

    /**
     * Closes both dumps, logs any close error and nulls the streams so later writes are skipped.
     */
    private void closeDumpFiles() {
        if (dumpStream != null) {
            try {
                dumpStream.close();
            } catch (IOException e) {
                logError(e);
            }

            dumpStream = null;
        }

        if (postDumpStream != null) {
            try {
                postDumpStream.close();
            } catch (IOException e) {
                logError(e);
            }

            postDumpStream = null;
        }
    }

    /**
     * Requests and parses one frame, returning the payload size (0 for an empty payload) or -1 on
     * disconnect, framing error, EOF or timeout. The layout is a type byte, four bytes matching
     * FRAME_HEADER, a 4-byte big-endian total size, a 2-byte index, the payload, and four bytes
     * matching FRAME_TRAILER. The 15 framing bytes (1 + 4 + 4 + 2 + 4) are subtracted from the
     * size field to get the payload length.
     */
    private int readFrame() {
        if (!connection.isConnected()) {
            return -1;
        }

        try {
            byte item;
            // A new 1 MiB scratch array is allocated for every frame; longer payloads are read in
            // chunks no larger than it.
            byte[] cache = new byte[1048576];

            // The peer sends a frame in reply to this request, so run issues exactly one request
            // per readFrame call.
            connection.writeData("#@!~NEXT:\n".getBytes());

            if (readFully(cache, 0, 1) != 1) {
                logInfo("Error read type");
                return -1;
            } else {
                item = cache[0];
                // Accepted types are 1 through 31 and 55; any other byte ends the frame with -1.
                if (55 == item) {
                    // Type 55 is accepted outside the regular 1..31 range
                } else if (item < 1 || item > 31) {
                    logInfo("Type check failed: " + item);
                    return -1;
                }
            }

            if (readFully(cache, 0, 4) != 4) {
                logInfo("Error read head");
                return -1;
            } else {
                for (int index = 0; index < 4; index++) {
                    if (BluetoothUuids.FRAME_HEADER[index] != cache[index]) {
                        logInfo("Head check failed");
                        return -1;
                    }
                }
            }

            if (readFully(cache, 0, 4) != 4) {
                logInfo("Error read size");
                return -1;
            } else {
                // Example: a size field of 1295 gives a 1280-byte payload, and any field below 15
                // fails the check below.
                int dataSize = ByteBuffer.wrap(cache, 0, 4).getInt();
                dataSize -= 15;

                if (dataSize < 0) {
                    logInfo("Size check failed: " + dataSize);
                    return -1;
                }

                if (readFully(cache, 0, 2) != 2) {
                    logInfo("Error read index");
                    return -1;
                } else {
                    short index = ByteBuffer.wrap(cache, 0, 2).getShort();
                    // Collects the whole payload, however many chunks it arrives in.
                    ByteArrayOutputStream json = new ByteArrayOutputStream(Math.min(dataSize, cache.length));

                    int length = dataSize;
                    if (length > cache.length) {
                        length = cache.length;
                    }

                    int cacheCount = 0, n;
                    if (length > 0) {
                        // The first chunk is read without waiting and may be empty. The loop then
                        // keeps reading until dataSize bytes are collected, with 500 empty 1 ms
                        // polls shared across the payload before a TimeoutException.
                        cacheCount = ringBuffer.read(cache, 0, length);

                        if (cacheCount < 0) {
                            logInfo("EOF");
                            return -1;
                        }

                        n = 500;
                        int remaining = dataSize;
                        while (remaining > 0) {
                            json.write(cache, 0, cacheCount);
                            remaining -= cacheCount;

                            length = remaining;
                            if (length > cache.length) {
                                length = cache.length;
                            }

                            cacheCount = ringBuffer.read(cache, 0, length);
                            if (cacheCount < 0) {
                                logInfo("EOF");
                                return -1;
                            } else if (cacheCount == 0) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    // Ignore
                                }

                                if (--n <= 0) {
                                    throw new TimeoutException("No data ready");
                                }
                            }
                        }
                    }

                    if (readFully(cache, 0, 4) != 4) {
                        logInfo("Error read foot");
                        return -1;
                    } else {
                        for (int trailerIndex = 0; trailerIndex < 4; trailerIndex++) {
                            if (BluetoothUuids.FRAME_TRAILER[trailerIndex] != cache[trailerIndex]) {
                                logInfo("Foot check failed");
                                return -1;
                            }
                        }
                    }

                    // An empty payload returns 0 once the trailer checks out, leaving frameIndex,
                    // errorCount and the decoder untouched.
                    if (dataSize == 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // Ignore
                        }

                        return 0;
                    } else {
                        // Index 0 restarts the sequence; otherwise the index must be exactly one
                        // more than the last, e.g. 42 after 41. A gap is logged, counted in
                        // errorCount and adopted as the new position, while an in-sequence frame
                        // clears errorCount.
                        if (index == 0) {
                            frameIndex = 0;
                            errorCount.set(0);
                        } else {
                            if (++frameIndex != index) {
                                logInfo("Frame index error: " + frameIndex + " vs " + index);
                                frameIndex = index;
                                errorCount.incrementAndGet();
                            } else {
                                errorCount.set(0);
                            }
                        }

                        // 0x7FFF is the largest positive short, so frameIndex wraps to 0 and the
                        // next expected index is 1.
                        if (frameIndex >= 0x7FFF) {
                            frameIndex = 0;
                        }
                    }

                    // Types 9, 8, 7 and 5 carry PCM that is resampled here, or copied as is when
                    // no resampler was built, and queued with the frame index as mask. Counts
                    // given to the resampler are half the byte counts, and its return value is
                    // doubled back into bytes. Example for type 9 with two channels: a 1280-byte
                    // payload is 640 in, with room for 320 in a 640-byte array, and twice the
                    // returned count is queued.
                    if (9 == item) {
                        switchCodec(item);
                        if (channelCount == 2 && sampleRate == 16000) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize / 2];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize / 4);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize / 4];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize / 8);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else {
                            // This RuntimeException is not caught in readFrame; run's catch logs
                            // it without raising errorCount.
                            throw new RuntimeException("Format not support yet!");
                        }
                    } else if (8 == item) {
                        switchCodec(item);
                        if (channelCount == 2 && sampleRate == 16000) {
                            enqueueFrame(json.toByteArray(), 0, dataSize, 0, (short) index, 0);
                        } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize / 2];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize / 4);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else {
                            throw new RuntimeException("Format not support yet!");
                        }
                    } else if (7 == item) {
                        switchCodec(item);
                        if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize * 2];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else if (channelCount == 1 && sampleRate == 16000) {
                            enqueueFrame(json.toByteArray(), 0, dataSize, 0, (short) index, 0);
                        } else {
                            throw new RuntimeException("Format not support yet!");
                        }
                    } else if (5 == item) {
                        switchCodec(item);
                        if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize * 4];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize * 2);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                            byte[] bytes = json.toByteArray();
                            byte[] bytesOut = new byte[dataSize * 2];
                            int outLength = 2 * resampler.process(bytes, dataSize / 2, bytesOut, dataSize);
                            enqueueFrame(bytesOut, 0, outLength, 0, (short) index, 0);
                        } else {
                            throw new RuntimeException("Format not support yet!");
                        }
                    } else if (29 == item) {
                        switchCodec(item);
                        flacDecoder.write(json.toByteArray(), 0, dataSize);
                    } else if (55 == item) {
                        switchCodec(item);
                        flacDecoder.write(json.toByteArray(), 0, dataSize);
                    } else if (28 == item) {
                        switchCodec(item);
                        flacDecoder.write(json.toByteArray(), 0, dataSize);
                    } else if (27 == item) {
                        switchCodec(item);
                        flacDecoder.write(json.toByteArray(), 0, dataSize);
                    } else if (31 == item) {
                        switchCodec(item);
                        decoderD.feed(json.toByteArray(), 0, dataSize);
                    } else if (25 == item) {
                        switchCodec(item);
                        flacDecoder.write(json.toByteArray(), 0, dataSize);
                    } else if (30 == item) {
                        switchCodec(item);
                        decoderB.feed(json.toByteArray(), 0, dataSize);
                    } else {
                        // An unhandled type in range is only logged, and its size is still
                        // returned, so run treats the frame as a success.
                        logInfo("Not supported data type: " + item);
                    }

                    return dataSize;
                }
            }
        } catch (IOException | TimeoutException e) {
            // Both timeout paths throw with the message "No data ready", which gets a short log
            // line; other I/O errors are logged with their stack trace. Either way, -1 sends run
            // into its drain-and-count recovery.
            if ("No data ready".equals(e.getMessage())) {
                logInfo(" -_-! -_-!  No data ready");
            } else {
                logError(e);
            }

            return -1;
        }
    }

    /**
     * Does nothing unless the audio-dump preference is on. Otherwise it closes any open dumps and
     * opens audio_<timestamp>.pcm under HostDump on external storage, plus
     * audio_post_<timestamp>.pcm when debug is set. A file that fails to open leaves its stream
     * null.
     */
    private void openDumpFiles() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        File parent = Environment.getExternalStorageDirectory();

        if (AppPreferences.isDebugDumpAudioData(connection.getContext())) {
            if (dumpStream != null) {
                try {
                    dumpStream.close();
                } catch (IOException e) {
                    logError(e);
                }

                dumpStream = null;
            }

            if (postDumpStream != null) {
                try {
                    postDumpStream.close();
                } catch (IOException e) {
                    logError(e);
                }

                postDumpStream = null;
            }

            File filename = new File(parent, "HostDump");
            if (filename.exists() || filename.mkdirs()) {
                filename = new File(filename, "audio_" + format.format(date) + ".pcm");
                try {
                    dumpStream = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    logError(e);
                }

                if (debug) {
                    File dumpFile = new File(parent, "HostDump");
                    dumpFile = new File(dumpFile, "audio_post_" + format.format(date) + ".pcm");
                    try {
                        postDumpStream = new FileOutputStream(dumpFile);
                    } catch (FileNotFoundException e) {
                        logError(e);
                    }
                }
            }
        }
    }

    /**
     * Clears queued frames without returning them to the pool, restarts the index sequence and
     * error count, and sets stalled and routing to the same state that start sets.
     */
    void reset() {
        frameIndex = 0;

        synchronized (filledFrames) {
            filledFrames.clear();
        }

        errorCount.set(0);
        this.stalled.set(true);
        connection.setAudioRouting(false);
    }

    @Override
    public void onNotify(int arg) {
    }

    /**
     * Returns a frame taken from pollFrame to the pool so an enqueue can reuse its buffer, and
     * null is ignored. A frame recycled twice would be handed out to two enqueues at once.
     */
    void recycleFrame(ReceiveBuffer buff) {
        synchronized (filledFrames) {
            if (buff != null) {
                freeFrames.add(buff);
            }
        }
    }

    /**
     * Empty info is ignored; otherwise it is stored and run sends it after the next frame read
     * without error.
     */
    void setApmInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            this.apmInfo = info;
            apmPending.set(true);
        }
    }

    /**
     * APM output is queued as an ordinary frame with zero flags, mask and param, and with debug
     * set it also reaches the post dump.
     */
    @Override
    public void onProcessedData(byte[] data) {
        enqueueFrame(data, 0, data.length, 0, (short) 0, 0);
    }

    /**
     * Producer side: appends received bytes to the ring buffer that readFrame consumes and logs
     * the average rate about every 10 seconds. Null data or a non-positive size is ignored.
     */
    public void pushAudio(byte[] data, int offset, int size) {
        if (data == null || size <= 0) {
            return;
        }

        byteCount += size;

        long time = System.currentTimeMillis();
        time -= lastReportTime;
        if (time > 10L * 1000L) {
            // Report average speed every 10 seconds.
            long speed = byteCount * 100000L / (time * 1024L);
            logInfo(String.format(Locale.getDefault(), "Bitrate: %4d.%02d KB/s", speed / 100, speed % 100));

            byteCount = 0;
            lastReportTime = System.currentTimeMillis();
        }

        ringBuffer.write(data, offset, size);
    }

    /**
     * Returns the oldest queued frame, or null when the queue is empty.
     */
    ReceiveBuffer pollFrame() {
        synchronized (filledFrames) {
            return filledFrames.size() > 0 ? filledFrames.remove(0) : null;
        }
    }

    /**
     * The flag is set before the interrupt, so a 10 ms sleep in run that wakes early is followed
     * by a check that sees it. Sleeps that swallow the interrupt end within their own timeouts.
     */
    void quit() {
        logInfo("Quit");
        quitRequested.set(true);
        interrupt();
    }

    /**
     * Re-sends the last stored APM info; nothing happens if none has been set.
     */
    void requestApmUpdate() {
        if (!TextUtils.isEmpty(apmInfo)) {
            apmPending.set(true);
        }
    }

    /**
     * Decoder output for the active codecType is either resampled to the target rate or queued
     * directly, matching the resampler choices in switchCodec. Every queued frame carries zero
     * flags, mask and param, and any other combination of type, channel count and sample rate
     * throws RuntimeException.
     */
    @Override
    public void onDecodeData(ByteBuffer audio) {
        if (29 == codecType) {
            if (channelCount == 2 && sampleRate == 16000) {
                // 64000 to 32000: the input is len/2 with room for len/8 out, so the output array
                // is a quarter of the input bytes.
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() / 4];
                audio.position(0);
                audio.get(bytesI);
                int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length / 8);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                audio.position(0);
                audio.get(bytesI);

                // With an APM processor, decoded audio is passed to it without resampling and
                // comes back through onProcessedData. The unprocessed copy goes to dumpStream only
                // when one is open.
                if (apmProcessor != null) {
                    apmProcessor.process(bytesI, 0, bytesI.length);

                    if (dumpStream == null) {
                        return;
                    }

                    try {
                        dumpStream.write(bytesI, 0, bytesI.length);
                    } catch (IOException e) {
                        logError(e);
                    }
                } else {
                    byte[] bytesO = new byte[bytesI.length / 2];
                    int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length / 4);
                    enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
                }
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (55 == codecType) {
            if (channelCount == 2 && sampleRate == 16000) {
                enqueueBuffer(audio, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() * 2];
                audio.position(0);
                audio.get(bytesI);
                // Counts here are 8-byte groups: an 800-byte input is 100 groups in, with room for
                // 200 groups (1600 bytes) out, and length groups, i.e. length × 8 bytes, come
                // back.
                int length = resampler.process(bytesI, bytesI.length / 8, bytesO, bytesI.length / 4);
                if (apmProcessor != null) {
                    apmProcessor.process(bytesO, 0, length * 8);

                    if (dumpStream == null) {
                        return;
                    }

                    try {
                        dumpStream.write(bytesO, 0, length * 8);
                    } catch (IOException e) {
                        logError(e);
                    }
                } else {
                    // Keep only the first two bytes of every 8-byte group.
                    byte[] converted = new byte[length * 2];
                    // frompos advances 8 per pair (one increment plus 7), so 200 groups give a
                    // 400-byte result.
                    int frompos = 0;
                    int topos = 0;
                    while (frompos < length * 8) {
                        converted[topos++] = bytesO[frompos++];
                        converted[topos++] = bytesO[frompos];

                        frompos += 7;
                    }

                    enqueueFrame(converted, 0, converted.length, 0, (short) 0, 0);
                }
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (28 == codecType) {
            if (channelCount == 2 && sampleRate == 16000) {
                enqueueBuffer(audio, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() / 2];
                audio.position(0);
                audio.get(bytesI);
                int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length / 4);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (27 == codecType) {
            if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() * 2];
                audio.position(0);
                audio.get(bytesI);
                int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000) {
                enqueueBuffer(audio, 0, (short) 0, 0);
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (31 == codecType) {
            if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                // The AMR branches read from the buffer's current position rather than rewinding
                // to 0 as the FLAC branches do.
                int size = audio.limit() - audio.position();
                byte[] bytesI = new byte[size];
                byte[] bytesO = new byte[size * 2];
                audio.get(bytesI);
                int length = resampler.process(bytesI, size / 2, bytesO, size);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000) {
                enqueueBuffer(audio, 0, (short) 0, 0);
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (25 == codecType) {
            if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() * 4];
                audio.position(0);
                audio.get(bytesI);
                int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length * 2);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                byte[] bytesI = new byte[audio.limit()];
                byte[] bytesO = new byte[audio.limit() * 2];
                audio.position(0);
                audio.get(bytesI);
                int length = resampler.process(bytesI, bytesI.length / 2, bytesO, bytesI.length);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else {
                throw new RuntimeException("Format not support yet!");
            }
        } else if (30 == codecType) {
            if (channelCount == 2 && sampleRate == 16000 && resampler != null) {
                int size = audio.limit() - audio.position();
                byte[] bytesI = new byte[size];
                byte[] bytesO = new byte[size * 4];
                audio.get(bytesI);
                int length = resampler.process(bytesI, size / 2, bytesO, size * 2);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else if (channelCount == 1 && sampleRate == 16000 && resampler != null) {
                int size = audio.limit() - audio.position();
                byte[] bytesI = new byte[size];
                byte[] bytesO = new byte[size * 2];
                audio.get(bytesI);
                int length = resampler.process(bytesI, size / 2, bytesO, size);
                enqueueFrame(bytesO, 0, 2 * length, 0, (short) 0, 0);
            } else {
                throw new RuntimeException("Format not support yet!");
            }

        } else {
            throw new RuntimeException("Format not support yet!");
        }
    }

    /**
     * Outer loop: wait for a connection, pause 600 ms, open dumps, read frames until disconnect or
     * quit, close dumps and start over. After quit, all decoders, the resampler and the APM
     * processor are released and the ring buffer is dropped.
     */
    @Override
    public void run() {
        boolean ready;

        logInfo("Data thread run");

        if (connection == null) {
            logInfo("Null service");
            return;
        }

        while (!quitRequested.get()) {
            do {
                ready = connection.isConnected();
                if (!ready) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            } while (!ready && !quitRequested.get());

            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                // Ignore
            }

            openDumpFiles();
            while (!quitRequested.get()) {
                try {
                    int length = readFrame();

                    // Pending APM configuration is sent only after a frame read without error, as
                    // plain text prefixed with #@!~APM:.
                    if (length >= 0 && apmPending.get()) {
                        apmPending.set(false);

                        logInfo("Update APM BuildConfig");
                        connection.onPlainText("#@!~APM:" + apmInfo);
                    }

                    if (length == 0) {
                        Thread.sleep(10);
                    } else if (length < 0) {
                        // On failure the ring buffer is emptied repeatedly until a 10 ms pause
                        // passes with no new data, discarding the rest of the broken frame before
                        // the next request.
                        do {
                            ringBuffer.clear();
                            Thread.sleep(10);
                        } while (ringBuffer.available() > 0);

                        errorCount.incrementAndGet();
                    }

                    // Routing switches to true after three errors with no clean frame between
                    // them, and back to false at the first frame that clears errorCount. Because
                    // start and reset set stalled to true, the first clean frame after them calls
                    // setAudioRouting(false) again, and errors before any clean frame call
                    // nothing.
                    if (errorCount.get() >= 3 && !stalled.get()) {
                        stalled.set(true);
                        connection.setAudioRouting(true);
                    } else if (errorCount.get() == 0 && stalled.get()) {
                        stalled.set(false);
                        connection.setAudioRouting(false);
                    }
                } catch (Exception e) {
                    logError(e);
                }

                // A dropped connection leaves the read loop so the outer loop can close dumps and
                // wait for a reconnect.
                if (!connection.isConnected()) {
                    break;
                }
            }

            closeDumpFiles();
        }

        // The decoders are released only here after quit; a reconnect keeps the current decoder,
        // which switchCodec reuses while the type stays the same.
        if (flacDecoder != null) {
            flacDecoder.release();
            flacDecoder = null;
        }
        if (decoderB != null) {
            decoderB.stopCodec();
            decoderB.release();
            decoderB = null;
        }
        if (decoderD != null) {
            decoderD.stopCodec();
            decoderD.release();
            decoderD = null;
        }

        if (resampler != null) {
            resampler.release();
            resampler = null;
        }

        if (apmProcessor != null) {
            apmProcessor.release();
            apmProcessor = null;
        }

        ringBuffer = null;
        logInfo("Data thread exit");
    }

    @Override
    public synchronized void start() {
        super.start();

        errorCount.set(0);
        this.stalled.set(true);
        connection.setAudioRouting(false);
    }
}
