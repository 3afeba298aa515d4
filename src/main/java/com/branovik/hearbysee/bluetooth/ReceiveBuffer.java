/*
 * Holds one 2 MiB (2,097,152-byte) block of data along with its length, offset, timestamp and peak
 * value.
 */
package com.branovik.hearbysee.bluetooth;

class ReceiveBuffer {
    public final byte[] buffer;
    public int length;
    public int offset;
    public long timestamp;
    public short peakValue;

    public ReceiveBuffer() {
        buffer = new byte[2 * 1024 * 1024];
        length = 0;
        timestamp = 0;
        // Starting at the smallest short means any real sample raises the peak.
        peakValue = Short.MIN_VALUE;
    }
}
