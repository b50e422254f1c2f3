package com.apptimize;

import android.app.Application;

import com.apptimize.stubs.StubHttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the SDK as an app does, against the stand-in server, and puts its statics back between tests. */
final class SdkTestSupport {
    static final String APP_KEY = "test-app-key-0123456789";

    private SdkTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ApptimizeOptions options(StubHttpServer server) {
        return new ApptimizeOptions().setSetting(ApptimizeOptions.SERVER_URL, server.baseUrl());
    }

    /** Serves this configuration and starts the SDK; returns its public calls once the configuration is in. */
    static PropertiesUtils start(StubHttpServer server, String configJson, ApptimizeOptions options) {
        server.respond(Apptimize.CONFIG_PATH, configJson);
        Apptimize.setup(app(), APP_KEY, options);
        await(() -> !server.received(Apptimize.CONFIG_PATH).isEmpty());
        idle();
        return Apptimize.getInstance();
    }

    /** Runs the main looper and gives the SDK's background threads a moment. */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                ShadowLooper.idleMainLooper();
                sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the SDK and clears what a start leaves in statics, so the next test starts as a new app. */
    static void reset() {
        Apptimize.disable();
        synchronized (Apptimize.lock) {
            Apptimize.initialized = false;
            Apptimize.stateCache = null;
            Apptimize.connectivity = null;
            Apptimize.images = null;
            Apptimize.binder = null;
            Apptimize.offline = false;
            Apptimize.sessionManager = null;
        }
        setStatic(DeviceIdentity.class, "deviceId", null);
        setStatic(ConnectivityUtils.class, "validSignature", null);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
