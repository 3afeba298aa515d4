/*
 * Runs one Bluetooth socket connection as a state machine (IDLE, CONNECTING, CONNECTED,
 * DISCONNECTING) and reports each transition to a StateListener. start() begins connecting only
 * from IDLE by handing the work to a SocketConnector on a new thread with a 30-second timeout.
 * enterConnected() then starts two RxJava pipelines on the socket: one emits incoming byte chunks,
 * and one drains an outgoing queue that write() fills. enterDisconnecting() tears those pipelines
 * down before the socket goes to SocketCloser. stop() clears both the connect task and the
 * pipelines, then returns to IDLE.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectionManager {
    /**
     * Despite its name this is the outgoing queue: write() fills it and its Flowable goes to the
     * write subscriber. It is null outside the connected state.
     */
    private ByteQueue readBuffer;
    private StateListener stateListener;
    /**
     * Each enter method sets this before notifying, so a listener that calls getState() sees the
     * new value.
     */
    private ConnectionState state = ConnectionState.IDLE;
    DataReceiver dataListener;
    BluetoothDevice device;
    boolean secure;
    UUID uuid;
    private String tag;
    volatile boolean started;
    io.reactivex.disposables.Disposable connectingTask;
    private SocketReader socketReader;

    public ConnectionManager(UUID uuid, String tag, boolean secure) {
        this.uuid = uuid;
        this.tag = tag;
        this.secure = secure;
    }

    /**
     * Any pending connect task is disposed first. Both Flowables use DROP backpressure, so chunks
     * emitted while a subscriber has no outstanding demand are discarded rather than buffered.
     */
    void enterConnected(final BluetoothSocket socket) {
        logInfo("enterConnectedState");
        clearConnecting();
        state = ConnectionState.CONNECTED;
        notifyState(socket.getRemoteDevice());

        socketReader = new SocketReader(socket);

        Flowable.create(socketReader, BackpressureStrategy.DROP)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new ConnectedReadSubscriber(this, socket));


        // The queue is created after the state becomes CONNECTED, so a write() in that gap sees a
        // null queue and returns -1.
        readBuffer = new ByteQueue();

        Flowable.create(readBuffer, BackpressureStrategy.DROP)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new ConnectedWriteSubscriber(this, socket));

    }

    /**
     * Runs one blocking read loop per subscription. It ends with onComplete after close(), or with
     * a generic onError on any read failure; the original exception is only logged.
     */
    private class SocketReader implements FlowableOnSubscribe<byte[]>, Closeable {
        private AtomicBoolean closed = new AtomicBoolean(false);
        private BluetoothSocket socket;
        private InputStream inputStream;

        public SocketReader(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void subscribe(FlowableEmitter<byte[]> subscriber)  {
            try {
                inputStream = socket.getInputStream();
                // The 8 KiB buffer is reused for every read, so each emitted chunk is a copy of
                // just the bytes read. For example, a 20-byte read emits a new 20-byte array, and
                // a zero or -1 result emits nothing.
                byte[] buf = new byte[8192];
                while (!closed.get() && !subscriber.isCancelled()) {
                    try {
                        int length = inputStream.read(buf);
                        if (length > 0 && !subscriber.isCancelled()) {
                            subscriber.onNext(Arrays.copyOfRange(buf, 0, length));
                        }
                    } catch (Exception e) {
                        logWarn("Read socket failed", e);
                        if (!subscriber.isCancelled()) {
                            subscriber.onError(new Throwable("Socket I/O Error"));
                        }
                        return;
                    }
                }
            } catch (IOException e) {
                logWarn("Create input or output stream failed", e);
                if (!subscriber.isCancelled()) {
                    subscriber.onError(new Throwable("Get Input Stream"));
                }
                return;
            }

            if (!subscriber.isCancelled()) {
                subscriber.onComplete();
            }
        }

        @Override
        public void close() {
            // The flag is set before the stream closes, so the loop, which checks it between
            // reads, stops on its next pass.
            closed.set(true);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logError(e);
                }
                inputStream = null;
            }
        }
    }


    /**
     * A bounded outgoing queue: offer() may be called from any thread, while subscribe() pushes
     * chunks downstream on its own thread until close().
     */
    private class ByteQueue implements FlowableOnSubscribe<byte[]>, Closeable {
        private final int maxChunk = 50;
        private AtomicBoolean closed = new AtomicBoolean(false);
        private LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        @Override
        public void subscribe(FlowableEmitter<byte[]> subscriber) {
            while (!closed.get()) {
                try {
                    // The one-second timeout lets the loop notice close() or cancellation within
                    // about a second even when nothing is queued. An interrupt is only logged, and
                    // the loop continues.
                    byte[] data = chunks.poll(1, TimeUnit.SECONDS);
                    if (subscriber.isCancelled()) {
                        break;
                    }
                    if (data != null) {
                        subscriber.onNext(data);
                    }

                } catch (InterruptedException e) {
                    logError(e);
                }
            }

            if (!subscriber.isCancelled()) {
                // closed
                subscriber.onComplete();
            }
        }

        void offer(final byte[] buf, final int offset, final int length){
            // The slice is copied so the caller may reuse buf; for example, offer(buf, 4, 10)
            // queues bytes 4 through 13. With the limit of 50, a 51st pending chunk evicts the
            // oldest.
            chunks.offer(Arrays.copyOfRange(buf, offset, offset + length));
            // drop the oldest chunks once the queue grows past the limit
            while(chunks.size() > maxChunk) {
                chunks.poll();
            }
        }

        @Override
        public void close() {
            closed.set(true);
        }

        void clear() {
            chunks.clear();
        }
    }

    void logInfo(String str) {
        Log.i("DBug", '[' + this.tag + "] " + str);
    }

    final void logWarn(String str, Throwable throwable) {
        Log.w("DBug", '[' + this.tag + "] " + str, throwable);
    }

    void logError(Throwable throwable) {
        Log.i("DBug", '[' + this.tag + ']', throwable);
    }

    /**
     * The argument, not the field of the same name, goes to SocketConnector. An earlier connect
     * task is disposed only after listeners hear CONNECTING.
     */
    void enterConnecting(boolean secure) {
        logInfo("enterConnectingState");
        this.state = ConnectionState.CONNECTING;
        notifyState((BluetoothDevice) null);
        clearConnecting();

        // If no result arrives within 30 seconds, the Single fails with a timeout. The observer
        // receives the outcome on the main thread.
        io.reactivex.Single
            .create(new SocketConnector(this, secure))
            .timeout(30L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(new ConnectingObserver(this));
    }

    private void notifyState(BluetoothDevice device) {
        // A local copy is used so that a concurrent setStateListener(null) between the check and
        // the call cannot dereference null.
        StateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChanged(this.state, device);
        }
    }

    /**
     * A null socket is accepted, and listeners then get a null device. The pipelines are stopped
     * before the socket goes to SocketCloser.
     */
    void enterDisconnecting(BluetoothSocket socket) {

        logInfo("enterDisconnectingState");
        clearConnected();
        this.state = ConnectionState.DISCONNECTING;
        notifyState(socket != null ? socket.getRemoteDevice() : null);

        io.reactivex.Completable
            .create(new SocketCloser(this, socket))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(new ConnectedStateObserver(this));
    }

    /**
     * This is synchronized with clearConnecting() so their teardowns cannot interleave. clear()
     * discards chunks still waiting to be sent.
     */
    private synchronized void clearConnected() {
        logInfo("clearConnectedState");
        if (socketReader != null) {
            socketReader.close();
            socketReader = null;
        }
        if (readBuffer != null) {
            readBuffer.close();
            readBuffer.clear();
            readBuffer = null;
        }
    }

    private synchronized void clearConnecting() {
        logInfo("clearConnectingState");
        // The field is nulled after dispose() so a repeated clear does nothing.
        if (connectingTask != null) {
            connectingTask.dispose();
            connectingTask = null;
        }
    }

    final void enterIdle() {
        logInfo("enterIdleState");
        this.state = ConnectionState.IDLE;
        notifyState((BluetoothDevice) null);
    }

    /**
     * Returns -1 unless the state is CONNECTED with a live queue. Otherwise it returns length once
     * the bytes are queued, not once they are sent; for example, write(buf, 0, 12) returns 12.
     */
    int write(byte[] buf, int offset, int length) {
        if (this.state != ConnectionState.CONNECTED) {
            return -1;
        }
        ByteQueue readBuffer = this.readBuffer;
        if (readBuffer != null) {
            readBuffer.offer(buf, offset, length);
            return length;
        }
        return  -1;
    }

    final ConnectionState getState() {
        return this.state;
    }

    /**
     * A second call while started does nothing, even with a different device.
     */
    void start(BluetoothDevice device) {
        if (!started) {
            logInfo("start");
            started = true;
            this.device = device;
            if (this.state == ConnectionState.IDLE) {
                enterConnecting(false);
            }
        }
    }

    final void setDataListener(DataReceiver listener) {
        this.dataListener = listener;
    }

    final void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * The connect task is cleared before the pipelines, then IDLE is announced, and finally
     * started is reset so start() may run again.
     */
    void stop() {
        if (started) {
            logInfo("stop");
            clearConnecting();
            clearConnected();
            this.enterIdle();
            started = false;
        }
    }

    enum ConnectionState {
        IDLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    interface DataReceiver {
        void onData(byte[] buf);
    }

    interface StateListener {
        void onStateChanged(ConnectionState state, BluetoothDevice device);
    }
}
