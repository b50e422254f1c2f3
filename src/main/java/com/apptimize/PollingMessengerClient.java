package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An event sink which forwards events and metrics to the {@link ApptimizeService} through a
 * {@link Messenger}. Work that talks to the service is dispatched on a serial executor.
 */
class PollingMessengerClient extends EventSinkBase {

    private static final String TAG = PollingMessengerClient.class.getSimpleName();

    static final String[] strings;

    // The strings are stored XOR-encoded
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    final Tracker tracker;
    ConnectionCallback callback = null;
    Messenger service = null;
    private boolean bound = false;

    /**
     * Released once the handshake with the service has succeeded.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * A serial executor which is used for all work involving access to {@link #service}.
     */
    private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());

    private IpcHandler ipcHandler;
    private Messenger replyMessenger;

    final Context context;
    private final int pid;
    boolean stopped = false;

    private Map<String, Future> pendingFutures = new HashMap<>();

    private final ProcessHub hub;

    /**
     * Connection used to bind to the ApptimizeService.
     */
    private ServiceConnection connection = new ServiceLink(this);

    public void resetConnection() {
        service = null;
        connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            bound = false;
        }
    }

    public PollingMessengerClient(ProcessHub hub, Context context, Tracker tracker) {
        boolean flag = ProcessHub.ENABLE_ASSERTS;
        this.hub = hub;
        this.context = context;
        this.tracker = tracker;
        pid = android.os.Process.myPid();
        ipcHandler = IpcHandler.getInstance();
        replyMessenger = new Messenger(new ReplyHandler(this, ipcHandler.getLooper()));
        if (flag) {
            Logger.toggled = !Logger.toggled;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    /**
     * Initiates binding to the {@link ApptimizeService}.
     * <p>
     * If {@link #bound} is already true, this method returns immediately.
     */
    @Override
    public void bindService() {
        synchronized (this) {
            if (bound) return;
            bound = true;
        }

        context.bindService(
                new Intent(context, ApptimizeService.class),
                connection,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Binds to the service and waits until the handshake has completed.
     * <p>
     * <b>Only call this if you're in a non-UI thread!</b>
     */
    private void bindAndWait() throws InterruptedException {
        bindService();
        connectedLatch.await();
    }

    /**
     * Performs a handshake with the service when we have a working
     * {@link android.os.Messenger}.
     */
    final void sendHandshake() {
        boolean flag = ProcessHub.ENABLE_ASSERTS;
        Bundle data = new Bundle();
        data.putInt(strings[18], pid);
        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(data);

        boolean retry = true;
        int tries = 0;
        while (retry && tries < 3) {
            retry = false;
            try {
                service.send(message);
                // If handshake was successful,
                // signal a waiting thread.
                connectedLatch.countDown();
            } catch (RemoteException e) {
                // Only this error type is retried, and only on API 15 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                        RemoteErrors.deadObjectClass.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        if (flag) {
                            Logger.error(TAG, strings[19], e);
                        }
                    }
                } else {
                    Logger.error(TAG, strings[19], e);
                }
            }
            tries++;
            if (flag) {
                break;
            }
        }
    }

    final void flush() {
    }

    /**
     * Sends the given message to our target service, binding to the service if necessary.
     * Up to 3 attempts are made when the service throws a retryable
     * {@link android.os.RemoteException} on API 15 and above.
     *
     * @param message The message to send.
     */
    final void sendWithRetry(Message message) {
        boolean flag = ProcessHub.ENABLE_ASSERTS;
        boolean retry = true;
        int tries = 0;
        while (retry && tries < 3) {
            retry = false;
            try {
                bindAndWait();
                service.send(message);
            } catch (DeadObjectException e) {
                // The service died; reset so that the next attempt binds again.
                resetConnection();
                retry = true;
            } catch (RemoteException e) {
                // Only this error type is retried, and only on API 15 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                        RemoteErrors.deadObjectClass.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        if (flag) {
                            Logger.error(TAG, strings[17], e);
                        }
                    }
                } else {
                    Logger.error(TAG, strings[17], e);
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, strings[16], e);
            }
            tries++;
            if (flag) {
                break;
            }
        }
    }

    /**
     * Dispatch an event to the Apptimize service.
     */
    @Override
    public void recordEvent(String eventName, String eventValueName, long eventValue, Object[] eventArgs) {
        ByteUtils.verifySerializable(eventArgs);
        Bundle data = new Bundle();
        data.putString(strings[6], eventName);
        data.putString(strings[9], eventValueName);
        data.putLong(strings[8], eventValue);
        data.putInt(strings[7], pid);
        data.putSerializable(strings[5], eventArgs);

        Message message = Message.obtain();
        message.what = 1;
        message.setData(data);

        if (hub.isInProcess()) {
            hub.handleEvent(message);
            if (!ProcessHub.ENABLE_ASSERTS) return;
        }

        executor.post(new RecordEventTask(this, message));
    }

    /**
     * Dispatch a metric to the Apptimize service.
     */
    @Override
    public void recordMetric(String metricName, String metricValueName, long metricValue, Object[] metricArgs) {
        ByteUtils.verifySerializable(metricArgs);
        Bundle data = new Bundle();
        data.putString(strings[0], metricName);
        data.putString(strings[4], metricValueName);
        data.putLong(strings[1], metricValue);
        data.putInt(strings[3], pid);
        data.putSerializable(strings[2], metricArgs);

        Message message = Message.obtain();
        message.what = 3;
        message.setData(data);

        if (hub.isInProcess()) {
            hub.handleMetric(message);
            if (!ProcessHub.ENABLE_ASSERTS) return;
        }

        executor.post(new RecordMetricTask(this, message));
    }

    @Override
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void requestSync() {

        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = replyMessenger;

        executor.post(new RequestSyncTask(this, message));
    }

    @Override
    public void requestReset() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        executor.post(new RequestResetTask(this, message));
    }

    @Override
    public void stop() {
        if (!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 6;
            executor.post(new StopTask(this, message));
        }

    }

    /**
     * Compares the key sent by the service with the local one and schedules or cancels
     * a pending resync for that name.
     */
    void checkRemoteKey(Message message) {
        Bundle data = message.getData();
        String name = data.getString(strings[21]);
        long remoteKey = data.getLong(strings[20]);
        ConfigSync sync = hub.getEntry(name).getSync();
        synchronized (sync) {
            sync.load();
            long localKey = sync.computeHash();
            if (remoteKey != localKey) {
                Future future = pendingFutures.get(name);
                if (future != null) future.cancel(false);
                // replace any pending resync for this name with a delayed one
                Future scheduledFuture =
                        TaskExecutor.scheduler.schedule(new ResyncTask(this, name, remoteKey, localKey), 2000, TimeUnit.MILLISECONDS);
                pendingFutures.put(name, scheduledFuture);
                if (!ProcessHub.ENABLE_ASSERTS) return;
            }
            Future future = pendingFutures.get(name);
            if (future != null) {
                future.cancel(false);
                pendingFutures.remove(name);
            }
        }
    }

    /**
     * Reports a mismatch when the key sent by the service differs from the local one.
     */
    final void reportMismatch(Message message) {
        Bundle data = message.getData();
        String name = data.getString(strings[15]);
        String method = data.getString(strings[14]);
        long remoteKey = data.getLong(strings[13]);
        Object[] eventArgs = (Object[]) data.getSerializable(strings[10]);

        long localKey = hub.getEntry(name).computeKey(method, eventArgs);

        if ((remoteKey != localKey) && (!method.equals(strings[12]))) {
            Logger.warn(
                    TAG,
                    String.format(
                            strings[11],
                            method, name, Arrays.toString(eventArgs), remoteKey, localKey
                    )
            );
            tracker.submit(
                    CoreKeys.MISMATCH,
                    new MismatchTask(
                            this,
                            name,
                            method,
                            eventArgs,
                            remoteKey,
                            localKey
                    )
            );
        }

    }
}
