/*
 * Host part (stubs/host): the Bluetooth accessories, devices that can't be had here. They speak
 * the app's protocols over Robolectric's Bluetooth sockets, one RFCOMM link per service.
 * - Type 2, the glasses: on COMMAND they take the app's "#@!~" lines and send their own; on DATA
 *   they answer each "#@!~NEXT:" poll with one audio frame (type 7, 16 kHz mono PCM, 20 ms, paced
 *   in real time) or an empty one (FLAC-coded frames, type 27, when asked); on DATA_UL they take
 *   the speech the app plays on them.
 * - Type 1, the SMT32 glasses, on the serial port link: a steady stream of 16 kHz stereo PCM;
 *   they take the app's "#@!~" lines.
 * - Type 4, the badge, on the serial port link: it answers each "$#@!~GET" with one audio frame
 *   (header first, with two status bytes) and plays the speech sent between "$#@!~PLY" and
 *   "$#@!~YLP" in "$#@!~DAT" packets; its other commands are kept.
 * As the shadow of BluetoothDevice it hands the app a socket per service (registered in
 * robolectric.properties); put() puts the accessory on, so that the app can connect. With none
 * on, connecting fails, as with a device out of reach.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class Glasses extends ShadowBluetoothDevice {
    public static final UUID COMMAND = UUID.fromString("4df74a3d-070c-4c5c-a159-123ded0d2e7b");
    public static final UUID DATA = UUID.fromString("6caee15b-cf0d-4bc7-ade7-6b0833097219");
    public static final UUID DATA_UL = UUID.fromString("26f61652-09f9-4cfe-9f00-06d6bda02c0f");
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final byte[] HEADER = {0, 1, 2, 3};
    static final byte[] TRAILER = {3, 2, 1, 0};
    static final int FRAME_BYTES = 640;

    private static volatile Glasses worn;

    @RealObject
    private BluetoothDevice device;
    /** the address the app connected to */
    public volatile String address;

    /** the accessory type: 1, 2 or 4 */
    private final int type;
    /** the command lines the app sent, without "#@!~" (the badge's commands, without "$#@!~") */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** bytes of speech the app played on the glasses, and its start and end frames */
    public final AtomicInteger speechBytes = new AtomicInteger();
    public final AtomicInteger speechStarts = new AtomicInteger();
    public final AtomicInteger speechEnds = new AtomicInteger();
    /** this many of the next audio frames go out damaged (a broken trailer), as on a bad link */
    public final AtomicInteger damaged = new AtomicInteger();
    /** while set, each audio frame goes out in two parts, cut inside its size field */
    public final AtomicBoolean split = new AtomicBoolean();
    private final Queue<String> toSend = new ConcurrentLinkedQueue<>();
    /** frames to send: the type byte, then the payload */
    private final Queue<byte[]> sound = new ConcurrentLinkedQueue<>();
    private final List<Thread> links = new CopyOnWriteArrayList<>();
    /** the streams the app reads from the glasses, one a link */
    private final List<OutputStream> toApps = new CopyOnWriteArrayList<>();
    /** real-time pacing of raw PCM: when the sound began and how many bytes went out since */
    private long start;
    private long sent;

    /** Robolectric makes the shadow of each BluetoothDevice with this. */
    public Glasses() {
        this(2);
    }

    private Glasses(int type) {
        this.type = type;
    }

    /** Puts the glasses (type 2) on: from now on the app's connections reach them. */
    public static Glasses put() {
        return put(2);
    }

    /** Puts on the accessory of the given type (1, 2 or 4). */
    public static Glasses put(int type) {
        worn = new Glasses(type);
        return worn;
    }

    /** Takes them off: links close, and the app's reads on them end at once. */
    public static void takeOff() throws IOException {
        Glasses glasses = worn;
        worn = null;
        if (glasses != null) {
            glasses.links.forEach(Thread::interrupt);
            for (OutputStream toApp : glasses.toApps) {
                toApp.close();
            }
        }
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Robolectric's own socket for this device, which reports it as the remote device.
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        Glasses glasses = worn;
        if (glasses == null) {
            // Robolectric's socket fails its connect only once closed.
            shadowOf(socket).setConnectException(new IOException("no device in range"));
            socket.close();
        } else {
            glasses.address = device.getAddress();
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
        hear(7, pcm);
    }

    /** The same, in frames of the given type: 6 carries 16 kHz mono PCM too. */
    public void hear(int type, byte[] pcm) {
        for (int i = 0; i < pcm.length; i += FRAME_BYTES) {
            sound.add(frame(type, pcm, i, Math.min(FRAME_BYTES, pcm.length - i)));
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
        toApps.add(toApp);
        Runnable link = COMMAND.equals(uuid) ? () -> command(fromApp, toApp)
                : DATA.equals(uuid) ? () -> data(fromApp, toApp)
                : DATA_UL.equals(uuid) ? () -> speech(fromApp)
                : type == 1 ? () -> stream(fromApp, toApp) : () -> badge(fromApp, toApp);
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
                readLine(fromApp.read(), line);
            }
        } catch (IOException e) {
            check(e);
        } catch (InterruptedException e) {
            // taken off
        }
    }

    private void data(InputStream fromApp, OutputStream toApp) {
        byte[] poll = "#@!~NEXT:\n".getBytes(StandardCharsets.US_ASCII);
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
                byte[] next = due();
                int n = next == null ? 0 : next.length - 1;
                ByteBuffer frame = ByteBuffer.allocate(15 + n);
                frame.put(next == null ? 7 : next[0]).put(HEADER).putInt(15 + n).putShort(index);
                if (next != null) {
                    frame.put(next, 1, n);
                }
                frame.put(damaged.getAndUpdate(left -> Math.max(0, left - 1)) > 0 ? HEADER : TRAILER);
                write(toApp, frame.array());
                index = next(index, n);
            }
        } catch (IOException e) {
            check(e);
        } catch (InterruptedException e) {
            // taken off
        }
    }

    /** The index after a frame of n bytes: only frames that carry sound count, as the app counts them. */
    private static short next(short index, int n) {
        return n == 0 ? index : (short) (index == Short.MAX_VALUE ? 1 : index + 1);
    }

    /** The next frame if it is due, else null: raw PCM goes out in real time, coded frames as they come. */
    private byte[] due() {
        byte[] next = sound.peek();
        if (next == null) {
            start = System.currentTimeMillis();
            sent = 0;
        } else if (next[0] != 7 || sent < (System.currentTimeMillis() - start) * 32) {
            sound.poll();
            sent += next.length - 1;
            return next;
        }
        return null;
    }

    private void write(OutputStream toApp, byte[] frame) throws IOException, InterruptedException {
        int cut = split.get() ? 7 : 0;
        if (cut > 0) {
            toApp.write(frame, 0, cut);
            toApp.flush();
            Thread.sleep(5);
        }
        toApp.write(frame, cut, frame.length - cut);
        toApp.flush();
    }

    /** Type 1: 16 kHz stereo PCM, 20 ms at a time in real time, silence when nothing is heard. */
    private void stream(InputStream fromApp, OutputStream toApp) {
        StringBuilder line = new StringBuilder();
        long begin = System.currentTimeMillis();
        try {
            for (long chunks = 0; !Thread.currentThread().isInterrupted(); chunks++) {
                while (fromApp.available() > 0) {
                    readLine(fromApp.read(), line);
                }
                byte[] next = sound.poll();
                byte[] stereo = new byte[2 * FRAME_BYTES];
                for (int i = 0; next != null && i + 1 < next.length - 1; i += 2) {
                    System.arraycopy(next, 1 + i, stereo, 2 * i, 2);
                    System.arraycopy(next, 1 + i, stereo, 2 * i + 2, 2);
                }
                toApp.write(stereo);
                toApp.flush();
                Thread.sleep(Math.max(0, begin + 20 * (chunks + 1) - System.currentTimeMillis()));
            }
        } catch (IOException e) {
            check(e);
        } catch (InterruptedException e) {
            // taken off
        }
    }

    /** Type 4: "$#@!~" commands of 10 bytes, and DAT packets of speech. */
    private void badge(InputStream fromApp, OutputStream toApp) {
        short index = 0;
        try {
            byte[] command = new byte[8];
            while (!Thread.currentThread().isInterrupted()) {
                readFully(fromApp, command);
                String name = new String(command, 5, 3, StandardCharsets.US_ASCII);
                byte[] rest = new byte[2];
                readFully(fromApp, rest);
                if (name.equals("DAT")) {
                    int length = ((rest[0] & 0xff) << 8) | (rest[1] & 0xff);
                    readFully(fromApp, new byte[length]);
                    speechBytes.addAndGet(length);
                } else if (name.equals("PLY")) {
                    speechStarts.incrementAndGet();
                } else if (name.equals("YLP")) {
                    speechEnds.incrementAndGet();
                } else if (!name.equals("GET")) {
                    commands.add(name);
                } else {
                    byte[] next = due();
                    int n = next == null ? 0 : next.length - 1;
                    ByteBuffer frame = ByteBuffer.allocate(17 + n);
                    frame.put(HEADER).put(next == null ? 7 : next[0]).putInt(17 + n).putShort(index).putShort((short) 0);
                    if (next != null) {
                        frame.put(next, 1, n);
                    }
                    write(toApp, frame.put(TRAILER).array());
                    index = next(index, n);
                }
            }
        } catch (IOException e) {
            check(e);
        } catch (InterruptedException e) {
            // taken off
        }
    }

    /** Adds a character to the line; a line that ends is kept in commands. */
    private void readLine(int c, StringBuilder line) {
        if (c == '\n') {
            String text = line.toString();
            commands.add(text.startsWith("#@!~") ? text.substring(4) : text);
            line.setLength(0);
        } else if (c >= 0) {
            line.append((char) c);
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
