package com.branovik.hearbysee.http;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * Counts the bytes of an upload as they are written and reports the share done to the request's
 * callback on the main thread.
 */
class ProgressSink extends ForwardingSink {
    final ApiRequest requestBody;
    final long totalBytes;
    private long written;

    ProgressSink(Sink delegate, ApiRequest requestBody, long totalBytes) {
        super(delegate);
        this.requestBody = requestBody;
        this.totalBytes = totalBytes;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        written += byteCount;
        ResponseCallback.mainHandler.post(new ProgressRunnable(this, totalBytes > 0 ? (float) written / totalBytes : 1f));
    }
}
