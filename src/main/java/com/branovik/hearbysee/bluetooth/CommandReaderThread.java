/*
 * Splits a byte stream into text lines on its own thread: feed copies incoming bytes into a
 * RingBuffer, and run takes them back out one line at a time. Lines carrying the info prefix go to
 * the InfoListener and all others go to the CommandListener. The overridden start must be used so
 * running is true, and stopReading ends the loop once no more bytes are waiting.
 */
package com.branovik.hearbysee.bluetooth;

import com.branovik.hearbysee.util.RingBuffer;

import java.io.ByteArrayOutputStream;

class CommandReaderThread extends Thread {

    private RingBuffer buffer = new RingBuffer(2048);
    private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    private CommandListener commandListener;
    private InfoListener infoListener;
    private volatile boolean running;

    /**
     * Returns the next non-empty line, polling every 10 ms while readByte gives -1. CR and LF both
     * end a line and runs of them are skipped, so "a\r\n\r\nb\n" yields "a" then "b". Returns
     * null, dropping any partial line, only when no byte is waiting and running is false. Bytes
     * are decoded with the platform default charset.
     */
    private String readLine() {
        lineBuffer.reset();
        do {
            int value = buffer.readByte();
            if (value == -1) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    //Ignore
                }

                if (!running) {
                    return null;
                }
            } else {
                byte b = (byte) (value & 0xFF);
                if (b == '\n' || b == '\r') {
                    if (lineBuffer.size() > 0) {
                        return new String(lineBuffer.toByteArray());
                    }
                } else {
                    lineBuffer.write(b);
                }
            }
        } while (true);
    }

    public synchronized void stopReading() {
        this.running = false;
    }

    void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    void feed(byte[] data, int offset, int count) {
        buffer.write(data, offset, count);
    }

    @Override
    public void run() {
        while (running) {
            String line = readLine();
            if (line != null) {
                // The prefix is cut off before the listener sees the line, so "#@!~INFO:{...}"
                // arrives as "{...}".
                if (line.startsWith("#@!~INFO:")) {
                    if (infoListener != null) {
                        infoListener.onInfo(line.substring("#@!~INFO:".length()));
                    }
                } else {
                    if (commandListener != null) {
                        commandListener.onCommand(line);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts so the loop in run doesn't find it false and
        // exit at once.
        this.running = true;
        super.start();
    }
}
