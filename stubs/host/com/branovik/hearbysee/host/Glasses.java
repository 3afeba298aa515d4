/*
 * Host part (stubs/host): the Bluetooth glasses (accessory type 2), a device that can't be had
 * here. It speaks the app's protocol over Robolectric's Bluetooth sockets, one RFCOMM link per
 * service: on COMMAND it takes the app's "#@!~" lines and sends its own; on DATA it answers each
 * "#@!~NEXT:" poll with one audio frame (type 7, 16 kHz mono PCM, 20 ms, paced in real time) or an
 * empty one (FLAC-coded frames, type 27, when asked); on DATA_UL it takes the speech the app plays on it.
 * As the shadow of BluetoothDevice it hands the app a socket per service (registered in
 * robolectric.properties); put() puts the glasses on, so that the app can connect.
 */
package com.branovik.hearbysee.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melsalio.hearbysee.FlacEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class Glasses extends ShadowBluetoothDevice {
    public static final UUID COMMAND = UUID.fromString("4df74a3d-070c-4c5c-a159-123ded0d2e7b");
    public static final UUID DATA = UUID.fromString("6caee15b-cf0d-4bc7-ade7-6b0833097219");
    public static final UUID DATA_UL = UUID.fromString("26f61652-09f9-4cfe-9f00-06d6bda02c0f");
    static final byte[] HEADER = {0, 1, 2, 3};
    static final byte[] TRAILER = {3, 2, 1, 0};
    static final int FRAME_BYTES = 640;

    private static volatile Glasses worn;

    /** the command lines the app sent, without "#@!~" */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** bytes of speech the app played on the glasses, and its start and end frames */
    public final AtomicInteger speechBytes = new AtomicInteger();
    public final AtomicInteger speechStarts = new AtomicInteger();
    public final AtomicInteger speechEnds = new AtomicInteger();
    /** this many of the next audio frames go out damaged (a broken trailer), as on a bad link */
    public final AtomicInteger damaged = new AtomicInteger();
    private final Queue<String> toSend = new ConcurrentLinkedQueue<>();
    /** frames to send: the type byte, then the payload */
    private final Queue<byte[]> sound = new ConcurrentLinkedQueue<>();
    private final List<Thread> links = new CopyOnWriteArrayList<>();

    /** Puts the glasses on: from now on the app's connections reach them. */
    public static Glasses put() {
        worn = new Glasses();
        return worn;
    }

    /** Takes them off: links close. */
    public static void takeOff() {
        Glasses glasses = worn;
        worn = null;
        if (glasses != null) {
            glasses.links.forEach(Thread::interrupt);
        }
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Glasses glasses = worn;
        if (glasses == null) {
            shadowOf(socket).setConnectException(new IOException("no device in range"));
        } else {
            glasses.attach(uuid, shadowOf(socket));
        }
        return socket;
    }

    /** A command line the glasses send, such as "ANGLE:90". */
    public void send(String command) {
        toSend.add("#@!~" + command + "\n");
    }

    /** The glasses' microphones hear this 16 kHz mono PCM; it goes out as raw PCM (type 7). */
    public void hear(byte[] pcm) {
        for (int i = 0; i < pcm.length; i += FRAME_BYTES) {
            sound.add(frame(7, pcm, i, Math.min(FRAME_BYTES, pcm.length - i)));
        }
    }

    /** The same, sent FLAC-coded (type 27), as the glasses' encoder makes it. */
    public void hearFlac(byte[] pcm) {
        FlacEncoder encoder = new FlacEncoder(16000, 16, 1, 5, coded -> {
            byte[] data = new byte[coded.remaining()];
            coded.get(data);
            sound.add(frame(27, data, 0, data.length));
        });
        encoder.prepare();
        encoder.write(pcm, 0, pcm.length);
        encoder.release();
    }

    private static byte[] frame(int type, byte[] data, int offset, int length) {
        byte[] frame = new byte[length + 1];
        frame[0] = (byte) type;
        System.arraycopy(data, offset, frame, 1, length);
        return frame;
    }

    private void attach(UUID uuid, ShadowBluetoothSocket socket) {
        InputStream fromApp = socket.getOutputStreamSink();
        OutputStream toApp = socket.getInputStreamFeeder();
        Runnable link = COMMAND.equals(uuid) ? () -> command(fromApp, toApp)
                : DATA.equals(uuid) ? () -> data(fromApp, toApp) : () -> speech(fromApp);
        Thread thread = new Thread(() -> {
            try {
                link.run();
            } catch (RuntimeException e) {
                // the link closed
            }
        }, "Glasses " + uuid);
        thread.setDaemon(true);
        links.add(thread);
        thread.start();
    }

    private static void check(IOException e) {
        throw new IllegalStateException(e);
    }

    private void command(InputStream fromApp, OutputStream toApp) {
        StringBuilder line = new StringBuilder();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                String out;
                while ((out = toSend.poll()) != null) {
                    toApp.write(out.getBytes(StandardCharsets.UTF_8));
                    toApp.flush();
                }
                if (fromApp.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int c = fromApp.read();
                if (c == '\n') {
                    String text = line.toString();
                    commands.add(text.startsWith("#@!~") ? text.substring(4) : text);
                    line.setLength(0);
                } else if (c >= 0) {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            check(e);
        } catch (InterruptedException e) {
            // taken off
        }
    }

    private void data(InputStream fromApp, OutputStream toApp) {
        byte[] poll = "#@!~NEXT:\n".getBytes(StandardCharsets.US_ASCII);
        long start = System.currentTimeMillis();
        long sent = 0;
        short index = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                for (byte expected : poll) {
                    int c = fromApp.read();
                    if (c < 0) {
                        return;
                    }
                    if (c != expected) {
                        break;
                    }
                }
                // Raw PCM goes out in real time; coded frames as they come.
                byte[] next = sound.peek();
                if (next == null) {
                    start = System.currentTimeMillis();
                    sent = 0;
                } else if (next[0] != 7 || sent < (System.currentTimeMillis() - start) * 32) {
                    sound.poll();
                    sent += next.length - 1;
                } else {
                    next = null;
                }
                int n = next == null ? 0 : next.length - 1;
                ByteBuffer frame = ByteBuffer.allocate(15 + n);
                frame.put(next == null ? 7 : next[0]).put(HEADER).putInt(15 + n).putShort(index);
                if (next != null) {
                    frame.put(next, 1, n);
                }
                frame.put(damaged.getAndUpdate(left -> Math.max(0, left - 1)) > 0 ? HEADER : TRAILER);
                toApp.write(frame.array());
                toApp.flush();
                index = (short) (index == Short.MAX_VALUE ? 1 : index + 1);
            }
        } catch (IOException e) {
            check(e);
        }
    }

    private void speech(InputStream fromApp) {
        try {
            byte[] head = new byte[9];
            while (!Thread.currentThread().isInterrupted()) {
                readFully(fromApp, head);
                ByteBuffer header = ByteBuffer.wrap(head);
                header.getInt();
                int kind = header.get();
                int payload = header.getInt() - 13;
                readFully(fromApp, new byte[payload + 4]);
                if (kind == 1) {
                    speechStarts.incrementAndGet();
                } else if (kind == 2) {
                    speechBytes.addAndGet(payload);
                } else if (kind == 3) {
                    speechEnds.incrementAndGet();
                }
            }
        } catch (IOException e) {
            check(e);
        }
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        for (int done = 0; done < buffer.length; ) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new IOException("closed");
            }
            done += n;
        }
    }
}
