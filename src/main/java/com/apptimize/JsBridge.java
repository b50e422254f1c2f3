/*
 * Both public entry points go through dispatch, which takes one of two routes: with a remote
 * notifier it sends the key, the sync state's hash and the value, and nothing runs here; otherwise
 * it looks up the key's method and runs it on the executor against the target. A key with no
 * method is logged and dropped.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Calls a registered method of an object elsewhere: on the SDK's dispatcher thread (built with a dispatcher)
 * or in the process that holds the mirrored state (bound to the hub).
 */
public class JsBridge {
    private static final String TAG = JsBridge.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods;
    private final Executor executor;
    private final EventNotifier remote;

    JsBridge(Object target, Map<String, Method> methods, Executor executor, EventNotifier remote) {
        this.target = target;
        this.methods = methods;
        this.executor = executor;
        this.remote = remote;
    }

    public void invoke(String key, Integer value) {
        dispatch(key, value);
    }

    public void call(String key, Map<Object, Object> value) {
        dispatch(key, value);
    }

    /**
     * The remote route is checked first, so a bridge bound to a hub never consults its local
     * method map.
     */
    private void dispatch(final String key, final Object value) {
        if (remote != null) {
            remote.send(key, remote.getSync().computeHash(), value);
            return;
        }
        final Method method = methods.get(key);
        if (method == null) {
            Logger.warn(TAG, key);
            return;
        }
        // The reflective call runs later on the executor's thread, so its failures are logged
        // there and never reach the caller.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(target, value);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, key, e);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, key, e.getCause());
                }
            }
        });
    }
}
