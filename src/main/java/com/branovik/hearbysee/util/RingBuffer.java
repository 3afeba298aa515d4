package com.branovik.hearbysee.util;

/**
 * Fixed-size byte FIFO; every method locks the instance. The `full` flag tells full from empty
 * when the two positions are equal, so all `capacity` bytes are usable.
 */
public class RingBuffer {
    private int capacity;
    private byte[] storage;
    private int readPos;
    private int writePos;
    // set when the write position has caught up with the read position
    private boolean full;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        storage = new byte[this.capacity];
        readPos = 0;
        writePos = 0;
        full = false;
    }

    public synchronized void clear() {
        readPos = 0;
        writePos = 0;
        full = false;
    }

    public synchronized int available() {
        if (full)
            return capacity;

        // With capacity 8, readPos 5 and writePos 3, 3 - 5 = -2, and adding 8 gives 6 bytes
        // waiting.
        int r = writePos - readPos;
        if (r < 0)
            r += capacity;
        return r;
    }

    public synchronized int freeSpace() {
        return capacity - available();
    }

    public synchronized int skip(int size) {
        int bytes = Math.min(size, available());
        if (bytes <= 0)
            return 0;

        readPos += bytes;
        if (readPos >= capacity)
            readPos -= capacity;

        full = false;

        return bytes;
    }

    public synchronized int read(byte[] buffer, int offset, int size) {
        int bytes = Math.min(size, available());
        if (bytes <= 0)
            return 0;

        // Wrapping copy. With capacity 8, readPos 6 and 4 bytes, 2 come from the end and 2 from
        // the start.
        if (readPos + bytes > capacity) {
            size = capacity - readPos;
            System.arraycopy(storage, readPos, buffer, offset, size);
            System.arraycopy(storage, 0, buffer, offset + size, bytes - size);
        } else {
            System.arraycopy(storage, readPos, buffer, offset, bytes);
        }

        readPos += bytes;
        if (readPos >= capacity)
            readPos -= capacity;

        // Any successful read frees space, so the buffer can no longer be full.
        full = false;

        return bytes;
    }

    /**
     * Returns -1 when empty, otherwise the byte as 0 to 255.
     */
    public synchronized int readByte() {
        int result = -1;
        if (available() > 0) {
            result = (storage[readPos++] & 0xFF);
            if (readPos >= capacity)
                readPos -= capacity;

            full = false;
        }
        return result;
    }

    public synchronized int write(byte[] data, int offset, int size) {
        // Writes are clamped to free space. Bytes beyond it are dropped, so callers must use the
        // returned count.
        int bytes = Math.min(size, freeSpace());
        if (bytes <= 0)
            return 0;

        if (writePos + bytes > capacity) {
            size = capacity - writePos;
            System.arraycopy(data, offset, storage, writePos, size);
            System.arraycopy(data, offset + size, storage, 0, bytes - size);
        } else {
            System.arraycopy(data, offset, storage, writePos, bytes);
        }

        writePos += bytes;
        if (writePos >= capacity)
            writePos -= capacity;

        // Equal positions after a non-empty write can only mean the buffer just filled up.
        full = (writePos == readPos);

        return bytes;
    }

    /**
     * Same copy as read, but the read position is left alone, so the data stays queued.
     */
    public synchronized int peek(byte[] buffer, int offset, int size) {
        int bytes = Math.min(size, available());
        if (bytes <= 0)
            return 0;

        if (readPos + bytes > capacity) {
            size = capacity - readPos;
            System.arraycopy(storage, readPos, buffer, offset, size);
            System.arraycopy(storage, 0, buffer, offset + size, bytes - size);
        } else {
            System.arraycopy(storage, readPos, buffer, offset, bytes);
        }

        return bytes;
    }
}
