package com.melsalio.sai;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio processing for the accessory's microphones, off the caller's thread: each processed block
 * is handed to the listener in the order it was given.
 */
public class ApmProcessor {
    public interface ApmProcessorListener {
        void onNotify(int arg);

        void onProcessedData(byte[] data);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile ApmProcessorListener listener;

    public ApmProcessor(Context context) {
    }

    public void setListener(ApmProcessorListener listener) {
        this.listener = listener;
    }

    public void process(byte[] data, int offset, int size) {
        final byte[] block = Arrays.copyOfRange(data, offset, offset + size);
        executor.execute(() -> {
            ApmProcessorListener target = listener;
            if (target != null) {
                target.onProcessedData(block);
            }
        });
    }

    public void release() {
        listener = null;
        executor.shutdown();
    }
}
