/*
 * Pulls framed audio from a Bluetooth SPP device, turns it into 16 kHz PCM and hands it on.
 * Incoming bytes go through feedAudio into a 16 KB ring buffer. The run loop, on its own thread,
 * sends a GET request for each frame. readFrame then finds the 4-byte header, checks the type,
 * size, index and trailer, and converts the payload according to its type. The result passes
 * through AudioProcessing, is queued for pollFrame and can also be played on an AudioTrack.
 * Consumers give frames back through recycleFrame so their buffers are reused. Queued TTS clips
 * are sent to the device between frame reads, and a run of frame errors is reported through
 * notifyLowRate.
 */
package com.branovik.hearbysee.bluetooth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import com.melsalio.hearbysee.AudioProcessing;
import com.melsalio.hearbysee.AudioResample;
import com.branovik.hearbysee.AppPreferences;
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据接收解码处理
 */
class DataThread extends Thread {
    //帧数据缓冲队列
    private final List<ReceiveBuffer> pendingFrames = new ArrayList<>(32);
    //帧数据空闲队列
    private final List<ReceiveBuffer> freeFrames = new ArrayList<>(32);

    //数据队列
    private final LinkedList<byte[]> ttsQueue = new LinkedList<>();
    /**
     * Sequence number of the last accepted frame, compared with the index each frame carries; it
     * resets to 0 at 0x7FFF.
     */
    private int frameIndex;
    //判断读取出来的数据类型
    private int dataType;
    /**
     * Output channel count (1 or 2). It selects the resampler setup, the conversion branch in
     * readFrame and the AudioTrack layout.
     */
    private int channels;
    private int sampleRate;

    //数据流里面结构化的数据  用于生成播放音频
    private RingBuffer ringBuffer;

    /**
     * Rebuilt by applyDataType whenever the payload type changes. It stays null until the first
     * frame that carries data.
     */
    private AudioProcessing audioProcessing;
    /**
     * Null when the type needs no rate change (type 8 with stereo output, types 6 and 7 with mono
     * output) or is not one of 5, 6, 7, 8 or 11.
     */
    private AudioResample resampler;
    //是否允许本地播放
    private static boolean playbackEnabled;
    /**
     * When true, the constructor builds a 4096-byte repeating pattern and run sends it to the
     * device instead of reading frames.
     */
    private static boolean testMode = false;

    /**
     * Bytes still to be written to the AudioTrack before play() is called. It is set to the track
     * buffer size each time the track is rebuilt.
     */
    private int prebufferRemaining;
    /**
     * Last logged direction value, so the log line appears only when the value changes.
     */
    private int lastDoa;

    //读取数据量计数
    private long bytesCounted;
    /**
     * Start of the current bitrate measurement window in milliseconds; it resets after each
     * report.
     */
    private long startTime;
    /**
     * Counts frame failures. run reports low rate once it reaches 3 and clears the report when it
     * drops back to 0.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * True while low rate is being reported. It starts true so that the first good frame sends
     * notifyLowRate(false).
     */
    private AtomicBoolean remoteMuted = new AtomicBoolean(true);

    private BluetoothSppClient service;
    /**
     * Set by quit. Every loop in run checks it, so the thread stops after the current frame.
     */
    private AtomicBoolean quitRequested;
    private byte testPattern[];

    private AudioTrack audioTrack;
    /**
     * Dump of the raw payload, written before resampling. It is null unless debug dumping is on
     * and the file opened.
     */
    private FileOutputStream dumpPcmStream;
    /**
     * Dump of the AudioProcessing output, with the same null rule as the raw dump.
     */
    private FileOutputStream dumpApmStream;

    //Constructor
    /**
     * @param channels
     *                通道数 双通道/单通道
     * @param sampleRate
     *                音频采样率
     */
    DataThread(BluetoothSppClient service,
               int sampleRate,int channels) {
        logInfo("Create DataThread");

        this.channels = channels;
        this.sampleRate = sampleRate;
        this.dataType = 0;

        bytesCounted = 0;
        startTime = System.currentTimeMillis();

        // Holds bytes pushed in by feedAudio until readFrame consumes them; a short write is only
        // logged.
        ringBuffer = new RingBuffer(16384); // 16k receive ring buffer

        this.service = service;
        this.quitRequested = new AtomicBoolean(false);
        this.frameIndex = 0;

        // Every conversion branch in readFrame assumes 16 kHz output, so any other rate fails here
        // instead of partway through a stream.
        if (this.sampleRate != 16000) {
            throw new RuntimeException("Only support 16000 sample rate");
        }

        // Pattern bytes run 0 to 254 and then repeat, so index 255 holds 0.
        if (DataThread.testMode) {
            this.testPattern = new byte[1024 * 4];
            for (int i = 0; i < this.testPattern.length; ++i) {
                this.testPattern[i] = (byte)(i % 255);
            }
        }
    }

    /**
     * Rebuilds the type-dependent pipeline only when the payload type differs from the previous
     * one, so a steady stream pays no setup cost. The old resampler and processor are released
     * first. A new resampler is then picked from the type and the output channel count, and
     * AudioProcessing is always recreated. When playback is enabled, the AudioTrack is also
     * rebuilt and the prebuffer counter is reset.
     */
    private void applyDataType(final int dataType) {
        if (this.dataType != dataType) {
            logInfo("Data type change: " + this.dataType + " --> " + dataType);
            this.dataType = dataType;

            if (resampler != null) {
                resampler.release();
                resampler = null;
            }

            if (audioProcessing != null) {
                audioProcessing.release();
                audioProcessing = null;
            }

            // For stereo output the resampler's second rate is 32000. readFrame sizes its output
            // buffers to match, for example value * 2 bytes for types 6 and 7.
            if (this.channels == 2) {
                if (8 == this.dataType) {
                    // no resample
                } else if (7 == this.dataType) {
                    resampler = new AudioResample(16000, 16000 * 2, 1);
                } else if (6 == this.dataType) {
                    resampler = new AudioResample(16000, 16000 * 2, 1);
                } else if (5 == this.dataType) {
                    resampler = new AudioResample(8000, 16000 * 2, 1);
                } else if (11 == this.dataType) {
                    resampler = new AudioResample(12000, 16000 * 2, 1);
                }
            } else {
                // For mono output, type 8 goes from 32000 down to 16000, types 6 and 7 pass
                // through unchanged, and types 5 and 11 are raised from 8000 and 12000.
                if (8 == this.dataType) {
                    resampler = new AudioResample(16000 * 2, 16000, 1);
                } else if (7 == this.dataType) {

                } else if (6 == this.dataType) {

                } else if (5 == this.dataType) {
                    resampler = new AudioResample(8000, 16000, 1);
                } else if (11 == this.dataType) {
                    resampler = new AudioResample(12000, 16000, 1);
                }
            }
            //音频处理
            audioProcessing = new AudioProcessing(this.sampleRate,
                    this.channels , this.channels,
                    true,
                    true,
                    false,
                    true,
                    false);

            if (DataThread.playbackEnabled) {
                // The previous track is stopped and released before a new one is built, so only
                // one track ever holds the output.
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }

                int channelConfig;
                if (this.channels == 2) {
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                } else if (this.channels == 1) {
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    throw new RuntimeException("Not support data type to play");
                }
                // Playback starts once this much data has been written
                final int trackBufferSize = 2 * AudioTrack.getMinBufferSize(this.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT);

                // A streaming track fed by write() in readFrame; play() waits until
                // prebufferRemaining is used up.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        this.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        trackBufferSize,
                        AudioTrack.MODE_STREAM);

                // Example: with a minimum buffer of 1280 bytes the track holds 2560, so play()
                // starts once 2560 bytes have been written.
                prebufferRemaining = trackBufferSize;
            }
        }
    }

    private static void logInfo(final String log) {
        Log.i("DBug","[Badge DataThread] " + log);
    }

    private static void logError(final Throwable t) {
        Log.w("DBug","[Badge DataThread] Handled Exception", t);
    }

    /**
     * Copies processed audio into a pooled ReceiveBuffer and appends it to pendingFrames. Both
     * lists are guarded by the pendingFrames lock, which pollFrame and recycleFrame also take. The
     * frame's offset field stores the number of bytes copied, and RemoteRecorder reads that field
     * as the frame length. length, peakValue and timestamp are stored exactly as passed in.
     */
    private void enqueueFrame(final byte buffer[], final int offset, final int size, final int length, short value, long timestamp) {
        synchronized (pendingFrames) {
            ReceiveBuffer frame;
            if (freeFrames.size() > 0) {
                frame = freeFrames.remove(0);
            } else {
                frame = new ReceiveBuffer();
            }

            if (frame.buffer.length < size) {
                logInfo("Audio Frame too small then " + size);
            }
            // A frame bigger than the pooled buffer is cut to the buffer's capacity; the buffer is
            // not resized.
            frame.offset = Math.min(frame.buffer.length, size);
            System.arraycopy(buffer, offset, frame.buffer, 0, frame.offset);
            frame.length = length;
            frame.peakValue = value;
            frame.timestamp = timestamp;
            pendingFrames.add(frame);

            //队列超出 32 帧时丢弃最旧的
            while (pendingFrames.size() > 32) {
                pendingFrames.remove(0);
            }
        }
    }

    /**
     * Blocks until size bytes have been read from the ring buffer into buffer at offset, and
     * returns size; it returns 0 for a null buffer or a size of zero or less. One 1000-wait budget
     * of 1 ms sleeps covers the whole call, across all chunks. Running it out throws the "No data
     * ready" TimeoutException that readFrame checks for. A negative read count means end of
     * stream.
     */
    private int readFully(final byte buffer[], final int offset, final int size)
            throws EOFException, TimeoutException {
        if (size <= 0 || buffer == null) {
            return 0;
        }

        int returnCount = 0;
        int remains = size;
        int retryCount = 1000;

        while (remains > 0) {
            while (ringBuffer.available() == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                if (--retryCount <= 0) {
                    throw new TimeoutException("No data ready");
                }
            }

            // Reads may return fewer bytes than requested; offset + returnCount places each chunk
            // right after the previous one.
            final int readCount = ringBuffer.read(buffer, offset + returnCount, remains);
            if (readCount < 0) {
                logInfo("EOF");
                throw new EOFException("Unexpected EOF");
            }
            remains -= readCount;
            returnCount += readCount;
        }
        return returnCount;
    }

    /**
     * Moves through the ring buffer one byte at a time until the next 4 bytes equal FRAME_HEADER,
     * then consumes them, which leaves the stream at the type byte. buffer is used only as scratch
     * space for the peek. Waits count against the retry budget only while fewer than 4 bytes are
     * buffered, so mismatched bytes keep being discarded as long as data keeps arriving.
     */
    private void syncHeader(final byte buffer[])
            throws TimeoutException {
        int retryCount = 1000;
        while (true) {
            if (ringBuffer.available() >= 4) {
                ringBuffer.peek(buffer, 0, 4);
                boolean sync = true;
                for (int i = 0; i < 4; ++i) {
                    if (BluetoothUuids.FRAME_HEADER[i] != buffer[i]) {
                        sync = false;
                        break;
                    }
                }

                if (sync) {
                    ringBuffer.skip(4);
                    return;
                } else {
                    // Dropping a single byte instead of four lets the search find a header that
                    // begins inside the current window.
                    ringBuffer.skip(1);
                }
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                if (--retryCount <= 0) {
                    throw new TimeoutException("No data ready");
                }
            }
        }
    }

    /** Close debug audio dump */
    private void closeDumps() {
        if (dumpPcmStream != null) {
            try {
                dumpPcmStream.close();
            } catch (IOException e) {
                logError(e);
            }
            // Nulling the field makes readFrame skip writes to the closed stream.
            dumpPcmStream = null;
        }
        if (dumpApmStream != null) {
            try {
                dumpApmStream.close();
            } catch (IOException e) {
                logError(e);
            }
            dumpApmStream = null;
        }
    }

    /**
     * Requests and decodes one frame. It returns the payload byte count, 0 for an empty frame, or
     * -1 when the link is down, a field fails its check, the stream ends, the processor gives no
     * output or a wait times out. Wire order: 4-byte header, 1-byte type (1 to 31), 4-byte
     * big-endian total size, 2-byte index, 2-byte status, payload, 4-byte trailer. An unsupported
     * channel setup for a known type throws a RuntimeException, which reaches run.
     */
    private int readFrame() {
        if (!service.isConnected()) {
            return -1;
        }
        try {
            // Scratch space for each field and each payload chunk; its 1 MiB size also caps the
            // accepted payload size.
            byte buffer[] = new byte[1024 * 1024];

            int value;
            byte t;
            short s;
            int i;
            // A GET request comes before every frame, so each iteration of run's loop asks for
            // exactly one frame.
            service.writeData("$#@!~GET  ".getBytes());

            syncHeader(buffer);

            //读取类型
            if (readFully(buffer, 0, 1) != 1){
                logInfo("Error read type");
                return -1;
            }
            t = buffer[0];
            if (t < 1 || t > 31) {
                logInfo("Type check failed: " + t);
                return -1;
            }
            //读取大小 字节
            if (readFully(buffer, 0, 4) != 4) {
                logInfo("Error read size");
                return -1;
            }

            //计算读取数据的大小 需要减去 头 类型 大小 索引 状态 尾
            value = ByteBuffer.wrap(buffer, 0, 4).getInt() - 17;
            if (value < 0 || value > buffer.length) {
                logInfo("Size check failed: " + value);
                return -1;
            }

            //读取索引
            if (readFully(buffer, 0, 2) != 2) {
                logInfo("Error read index");
                return -1;
            }
            // The index is a signed big-endian short and is acted on only after the trailer has
            // been validated.
            s = ByteBuffer.wrap(buffer, 0, 2).getShort();

            //状态 读取 DOA
            if (readFully(buffer, 0, 2) != 2) {
                logInfo("Error read status");
                return -1;
            }

            // Only the first status byte is used. It is doubled, so 45 becomes 90, and logged only
            // when it changes.
            i = (buffer[0] & 0xFF) * 2;
            if (i != lastDoa) {
                logInfo("DOA: " + i);
                lastDoa = i;
            }

            // Collects the payload across chunked reads so it can be converted as one array.
            final ByteArrayOutputStream buff = new ByteArrayOutputStream(value);

            int readCount;
            if (value > buffer.length) {
                readCount = buffer.length;
            } else {
                readCount = value;
            }
            if (readCount > 0) {
                // The payload is read straight from the ring buffer, so any read may return fewer
                // bytes than requested, including 0.
                int result = ringBuffer.read(buffer, 0, readCount);
                if (result < 0) {
                    logInfo("EOF");
                    return -1;
                }
                int totalCount = value; //总数据量
                // Up to 500 empty reads, 1 ms apart, are allowed in total before the frame is
                // given up with a timeout.
                int retryCount = 500;

                while (totalCount > 0) {
                    // Each pass stores the previous chunk, then asks only for the bytes still
                    // missing.
                    buff.write(buffer, 0, result);
                    totalCount -= result;

                    if (totalCount > buffer.length) {
                        readCount = buffer.length;
                    } else {
                        readCount = totalCount;
                    }
                    result = ringBuffer.read(buffer, 0, readCount);
                    if (result < 0) {
                        logInfo("EOF");
                        return -1;
                    }
                    if (result == 0) {
                        try {
                            Thread.sleep(1); //休眠
                        } catch (InterruptedException ignored) {
                        }
                        if (--retryCount <= 0) {
                            throw new TimeoutException("No data ready");
                        }
                    }
                }
            }

            if (readFully(buffer, 0, 4) != 4) {
                logInfo("Error read foot");
                return -1;
            }

            for (i = 0; i < 4; ++i) {
                if (BluetoothUuids.FRAME_TRAILER[i] != buffer[i]) {
                    logInfo("Foot check failed");
                    return -1;
                }
            }

            // An empty frame leaves the frame index, error count and pipeline untouched; the short
            // sleep keeps run from spinning.
            if (value == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                return 0;
            }
            //索引查错
            if (s == 0) {
                frameIndex = 0;
                errorCount.set(0);
            } else {
                frameIndex++;
                if (frameIndex != s) {
                    logInfo("Frame index error: " + frameIndex + " vs " + s);
                    frameIndex = s;
                    errorCount.incrementAndGet();
                } else {
                    errorCount.set(0);
                }
            }
            // Keeps the counter below the largest positive short, so incrementing it never leaves
            // the range the index field can carry.
            if (frameIndex >= 0x7FFF) {
                frameIndex = 0;
            }

            // Called only after every field check has passed, so a corrupt type byte never
            // triggers a rebuild.
            applyDataType(t);

            final byte tmp[] = buff.toByteArray();
            if (dumpPcmStream != null) {
                try {
                    // Writes the whole raw payload; buff received exactly value bytes.
                    dumpPcmStream.write(tmp, 0, value);
                } catch (IOException e) {
                    logError(e);
                }
            }

            byte tmpBuffer[];
            int outSize;

            // Type 8 passes through for stereo output. For mono it goes through the 32000-to-16000
            // resampler, whose output buffer is half the input byte count.
            if (8 == t) {
                if (this.channels == 2 && this.sampleRate == 16000) {
                    tmpBuffer = tmp;
                    outSize = value;
                } else if (this.channels == 1 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value / 2];
                    int outSamples = resampler.process(tmp, value / 2, tmpBuffer, value / 4);
                    outSize = outSamples * 2;
                } else {
                    throw new RuntimeException("Format not support yet!");
                }
            } else if (7 == t) {
                if (this.channels == 2 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 2];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value);
                    outSize = resampled * 2;
                } else if (this.channels == 1 && this.sampleRate == 16000) {
                    tmpBuffer = tmp;
                    outSize = value;
                } else {
                    throw new RuntimeException("Format not support yet!");
                }
            } else if (6 == t) {
                if (this.channels == 2 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 2];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value);
                    outSize = resampled * 2;
                } else if (this.channels == 1 && this.sampleRate == 16000) {
                    tmpBuffer = tmp;
                    outSize = value;
                } else {
                    throw new RuntimeException("Format not support yet!");
                }
            } else if (5 == t) {
                if (this.channels == 2 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 4];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value * 2);
                    outSize = resampled * 2;
                } else if (this.channels == 1 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 2];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value);
                    outSize = resampled * 2;
                } else {
                    throw new RuntimeException("Format not support yet!");
                }
            } else if (11 == t) {
                if (this.channels == 2 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 3];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value * 3);
                    outSize = resampled * 2;
                } else if (this.channels == 1 && this.sampleRate == 16000 && resampler != null) {
                    tmpBuffer = new byte[value * 2];
                    int resampled = resampler.process(tmp, value / 2, tmpBuffer, value);
                    outSize = resampled * 2;
                } else {
                    throw new RuntimeException("Format not support yet!");
                }
            } else {
                // Types from 1 to 31 other than 5, 6, 7, 8 and 11 still count as valid frames but
                // produce no audio.
                logInfo("Not supported data type: " + t);
                return value;
            }

            if (audioProcessing != null) {
                // The processor's output replaces the converted samples; a null result or an empty
                // limit counts as a failed frame.
                ByteBuffer byteBuffer = audioProcessing.process(tmpBuffer, 0, outSize);
                if (byteBuffer == null) {
                    return -1;
                }

                int valueInt = byteBuffer.limit();
                if (valueInt == 0) {
                    logInfo("APM no output data");
                    return -1;
                }

                tmpBuffer = new byte[valueInt];
                // Reading from position 0 up to the limit takes every processed byte, whatever the
                // buffer's current position.
                byteBuffer.position(0);
                byteBuffer.get(tmpBuffer, 0, tmpBuffer.length);

                if (dumpApmStream != null) {
                    try {
                        dumpApmStream.write(tmpBuffer, 0, tmpBuffer.length);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
                // The frame index is passed in the peak-value slot, and length and timestamp are
                // passed as 0.
                enqueueFrame(tmpBuffer, 0, tmpBuffer.length, 0, s, 0);
                if (playbackEnabled && audioTrack != null) {
                    audioTrack.write(tmpBuffer, 0, tmpBuffer.length);
                    //prebuffer
                    if (prebufferRemaining > 0) {
                        // Counts bytes written until the track buffer is full, then starts
                        // playback once. After that the counter is no longer positive, so this
                        // block is skipped.
                        prebufferRemaining -= tmpBuffer.length;
                        if (prebufferRemaining <= 0) {
                            audioTrack.play();
                        }
                    }
                }
            } else {
                enqueueFrame(tmpBuffer, 0, outSize, 0, s, 0);
                if (playbackEnabled && audioTrack != null) {
                    audioTrack.write(tmpBuffer, 0, outSize);

                    if (prebufferRemaining > 0) {
                        prebufferRemaining -= outSize;
                        if (prebufferRemaining <= 0) {
                            audioTrack.play();
                        }
                    }
                }
            }

            return value;
        } catch (IOException | TimeoutException e) {
            // Timeouts are recognised by their message and logged briefly; EOF and other I/O
            // errors are logged with a stack trace. All of these return -1.
            if ("No data ready".equals(e.getMessage())) {
                logInfo(" -_-! -_-!  No data ready");
                return -1;
            } else {
                logError(e);
            }
        }
        return -1;
    }

    //Dump the record audio and audio process within device
    private void openDumps() {
        // Runs only when the debug preference is on. It closes any dumps still open, then opens a
        // raw file and a processed file under HostDump on external storage, both named with the
        // same timestamp so they pair up. A file that fails to open leaves its stream null, and
        // readFrame then skips that dump.
        final Date date = new Date();
        // kk gives hours 1 to 24, so midnight appears as 24.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        final File path = Environment.getExternalStorageDirectory();

        // Check first for audio dumps enabled
        if (AppPreferences.isDebugDumpAudioData(service.getContext())) {
            if (dumpPcmStream != null) {
                try {
                    dumpPcmStream.close();
                } catch (IOException e) {
                    logError(e);
                }
                dumpPcmStream = null;
            }
            if (dumpApmStream != null) {
                try {
                    dumpApmStream.close();
                } catch (IOException e) {
                    logError(e);
                }
                dumpApmStream = null;
            }

            final File dumpDir = new File(path, "HostDump");
            if (dumpDir.exists() || dumpDir.mkdirs()) {
                File file = new File(dumpDir, "audio_badge_" + formatter.format(date) + ".pcm");

                try {
                    dumpPcmStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    logError(e);
                }

                file = new File(dumpDir, "audio_badge_apm_" + formatter.format(date) + ".pcm");
                try {
                    dumpApmStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    logError(e);
                }
            }
        }
    }

    // Interface methods
    /**
     * 重置数据 错误计数 远端静音
     * */
    void reset() {
        // Pending frames are dropped rather than returned to the free pool, and the state goes
        // back to muted with notifyLowRate(false) sent.
        frameIndex = 0;
        synchronized (pendingFrames) {
            pendingFrames.clear();
        }
        errorCount.set(0);
        remoteMuted.set(true);
        service.notifyLowRate(false);
    }

    /**
     * 回收帧缓冲到空闲队列
     * */
    void recycleFrame(final ReceiveBuffer buffer) {
        // A pooled buffer is overwritten by the next enqueueFrame, so the caller must finish
        // copying from it before recycling it.
        synchronized (pendingFrames) {
            if (buffer != null) {
                freeFrames.add(buffer);
            }
        }
    }

    public void playTTS(byte[] buffer) {
        queueTTS(buffer, true);
    }

    public void feedAudio(byte buffer[], final int offset, final int length) {
        if (buffer == null || length <= 0) {
            return;
        }

        // Adds bytes received from the link to the ring buffer for readFrame and logs throughput
        // about every 10 seconds.
        bytesCounted += length;
        long ms = System.currentTimeMillis() - startTime;
        if (ms > 10000) {
            // The rate is in hundredths of KB/s. For example, 327680 bytes over 10000 ms gives
            // 100000 * 327680 / (10000 * 1024) = 3200, printed as 32.00.
            ms = (1000 * 100 * bytesCounted) / (ms * 1024);
            logInfo(String.format(Locale.getDefault(),
                    "Bitrate: %4d.%02d KB/s",
                    ms / 100,
                    ms % 100));
            bytesCounted = 0;
            startTime = System.currentTimeMillis();
        }

        // A short write means the ring buffer had no room; the only effect is the log line.
        if (ringBuffer.write(buffer, offset, length) != length) {
            logInfo("Ring Buffer Full");
        }
    }

    public void queueTTS(byte[] buffer, boolean shouldResample) {
        // Queues a TTS clip for run to send and keeps at most five, discarding the oldest. With
        // resampling, the 16-bit samples go from 16000 to 8000 Hz into a buffer half the input
        // size, and the clip is queued only if the resampler reports output. Without resampling, a
        // copy is queued so the caller can reuse its array.
        if (buffer != null) {
            logInfo("playTTS " + buffer.length);
            synchronized (ttsQueue) {
                if (ttsQueue.size() >= 5) {
                    ttsQueue.poll();
                }

                if (shouldResample) {
                    byte[] tmp = new byte[buffer.length / 2];
                    int ret = AudioResample.oneshot(16000, 8000, 1, buffer, buffer.length / 2, tmp, tmp.length / 2);
                    if (ret > 0) {
                        ttsQueue.offer(tmp);
                    }
                } else {
                    ttsQueue.offer(Arrays.copyOf(buffer, buffer.length));
                }
            }
        }
    }

    /**
     * Returns the oldest pending frame, or null if there is none; the caller owns it until it is
     * handed back through recycleFrame.
     */
    ReceiveBuffer pollFrame() {
        synchronized (pendingFrames) {
            if (pendingFrames.size() > 0) {
                return pendingFrames.remove(0);
            }
        }
        return null;
    }

    public void playTTSLocked(byte[] buffer) {
        // Sends one clip to the device in this order: a PLY command, a 100 ms pause, packets of at
        // most 800 bytes, a 200 ms pause and a YLP command. When called from run, frame reading
        // waits until it returns. A disconnect ends the packet loop early, and an empty clip still
        // sends one packet with a zero-length payload.
        logInfo("playTTSLocked " + buffer.length);
        int sendSize;
        //play
        byte[] cmdBuf = "$#@!~PLY  ".getBytes();
        int bufferLen = buffer.length;
        if (service != null && service.isConnected()) {
            service.writeData(cmdBuf);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logError(e);
            }
        }
        long ms = System.currentTimeMillis();
        int offset = 0;
        do {
            if (service == null || !service.isConnected()) {
                break;
            }
            //Max 800 bytes per packet
            sendSize = Math.min(800, bufferLen);
            byte[] tmp = new byte[sendSize + 10];
            tmp[0] = '$';
            tmp[1] = '#';
            tmp[2] = '@';
            tmp[3] = '!';
            tmp[4] = '~';
            tmp[5] = 'D';
            tmp[6] = 'A';
            tmp[7] = 'T';
            // Payload length as two big-endian bytes, so 800 becomes 0x03, 0x20.
            tmp[8] = (byte) ((sendSize >> 8) & 0xFF);
            tmp[9] = (byte) (sendSize & 0xFF);
            System.arraycopy(buffer, offset, tmp, 10, sendSize);
            service.writeData(tmp);
            bufferLen -= sendSize;
            offset += sendSize;

            // Pace sending to the playback rate
            long delay = offset / 16 - (System.currentTimeMillis() - ms) - 50;
            // offset / 16 treats 16 bytes as 1 ms of audio, and the sleep keeps sending about 50
            // ms ahead. After 1600 bytes sent in 20 ms the target is 100 ms, so it sleeps 100 - 20
            // - 50 = 30 ms.
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    logError(e);
                }
            }
        } while (bufferLen > 0);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            logError(e);
        }
        // stop
        if (service != null && service.isConnected()) {
            cmdBuf = "$#@!~YLP  ".getBytes();
            service.writeData(cmdBuf);
        }
        logInfo("playTTSLocked done");
    }

    void quit() {
        logInfo("Quit");
        quitRequested.set(true);
        // The interrupt wakes any sleep in run early; those sleeps swallow the exception, so the
        // flag is what actually ends the loops.
        interrupt();
    }

    @Override
    public void run() {
        logInfo("Data thread run");

        //Spp service to read data and write the command to device
        if (service == null) {
            logInfo("Null service");
            return;
        }

        // Each pass serves one connection: wait for the link, settle for 2 s, open dumps and send
        // REC, read frames until quit or disconnect, then send CER if still connected and close
        // the dumps.
        while (!quitRequested.get()) {
            // Polls every 200 ms until the link is up or the thread is asked to quit.
            while (!service.isConnected() && !quitRequested.get()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            // Sleep 2 seconds to ready
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }

            openDumps();
            service.writeData("$#@!~REC  ".getBytes());

            // Each iteration sends at most one queued TTS clip and then reads one frame.
            while (!quitRequested.get()) {
                try {
                    if (DataThread.testMode) {
                        service.writeData(testPattern);
                    } else {
                        byte[] buffer = null;
                        synchronized (ttsQueue) {
                            if (ttsQueue.size() > 0) {
                                buffer = ttsQueue.poll();
                            }
                        }

                        if (buffer != null) {
                            playTTSLocked(buffer);
                        }

                        // Good and empty frames are followed by a 10 ms pause; failures raise
                        // errorCount with no pause.
                        int size = readFrame();
                        if (size == 0 || size >= 0) {
                            Thread.sleep(10);
                        } else {
                            errorCount.incrementAndGet();
                        }

                        // Low rate is reported after three failures and cleared only once a frame
                        // has reset errorCount to 0, so a single good frame among failures does
                        // not flip the state back and forth.
                        if (errorCount.get() >= 3 && !remoteMuted.get()) {
                            remoteMuted.set(true);
                            service.notifyLowRate(true);
                        } else if (errorCount.get() == 0 && remoteMuted.get()) {
                            remoteMuted.set(false);
                            service.notifyLowRate(false);
                        }
                    }
                } catch (Exception e) {
                    logError(e);
                }
                if (!service.isConnected()) {
                    break; // connection lost
                }
            } // End read.

            if (service.isConnected()) {
                // End recording
                service.writeData("$#@!~CER  ".getBytes());
            }
            closeDumps();
        } // End reconnect.

        // Native audio resources are released only after the thread has been told to quit, since
        // every reconnect reuses them.
        if (resampler != null) {
            resampler.release();
            resampler = null;
        }

        if (audioProcessing != null) {
            audioProcessing.release();
            audioProcessing = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        // Un-allocate buffered data
        ringBuffer = null;

        logInfo("Data thread exit");
    }

    @Override
    public synchronized void start() {
        // After run is launched, clears the error state and reports normal rate, as reset does.
        super.start(); // Call normal thread start method
        errorCount.set(0);
        remoteMuted.set(true);
        service.notifyLowRate(false); //Report
    }
}
