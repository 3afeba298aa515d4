package com.branovik.hearbysee.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An audio stream that a producer writes into and a consumer reads from. It is open until
 * close().
 */
public abstract class WritableInputStream extends InputStream {
    protected final AtomicBoolean open = new AtomicBoolean(true);

    public abstract void write(byte[] buffer, int offset, int length);

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
    }

    @Override
    public void close() throws IOException {
        open.set(false);
    }
}
