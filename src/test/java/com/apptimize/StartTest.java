/*
 * Tests Apptimize.setup through the facade. A normal start fetches the configuration with GET and
 * exposes the app key. A second setup with another key keeps the same instance and key and fetches
 * nothing more. A configuration that lists this device's id disables the SDK, after which goal and
 * flush send no request. A process other than the main one stops before any request when
 * multiprocess mode is off.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Process;

import com.apptimize.stubs.StubHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The start through the facade and the branches that refuse or skip it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final StubHttpServer server;

    public StartTest() throws Exception {
        server = new StubHttpServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    @Test
    public void setupStartsTheSdkAgainstItsServer() {
        PropertiesUtils sdk = SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        assertNotNull(sdk);
        assertEquals(SdkTestSupport.APP_KEY, sdk.getAppKey());
        assertEquals("GET", server.received(Apptimize.CONFIG_PATH).get(0).method);
    }

    @Test
    public void secondSetupWarnsAndChangesNothing() {
        PropertiesUtils sdk = SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        // A second setup with a different key; the instance, its key and the single configuration
        // fetch must all stay as they were.
        Apptimize.setup(SdkTestSupport.app(), "another-app-key-9876543210", SdkTestSupport.options(server));
        SdkTestSupport.idle();
        assertSame(sdk, Apptimize.getInstance());
        assertEquals(SdkTestSupport.APP_KEY, Apptimize.getInstance().getAppKey());
        assertEquals(1, server.received(Apptimize.CONFIG_PATH).size());
    }

    @Test
    public void deviceOnTheBlockListIsRefusedAndPublicCallsDoNothing() throws Exception {
        // the server puts this device on its block list (its hidden key is blank): the SDK stops at once
        String deviceId = ConnectivityUtils.loadStoredKey(SdkTestSupport.app(), null);
        JSONObject config = new JSONObject().put("", new JSONArray().put(deviceId));
        SdkTestSupport.start(server, config.toString(), SdkTestSupport.options(server));
        // The SDK disables itself only once the configuration has arrived, so the test waits for
        // getInstance() to turn null.
        SdkTestSupport.await(() -> Apptimize.getInstance() == null);

        // Requests are counted after the disable; goal and flush must add none.
        int requests = server.received().size();
        Apptimize.goal("purchase");
        Apptimize.flush();
        SdkTestSupport.idle();
        // stateCache is still in place after the disable, and its log call returns true.
        assertTrue(Apptimize.stateCache.log(ApptimizeOptions.LogLevel.INFO, Apptimize.logTag, ""));
        assertEquals(requests, server.received().size());
    }

    @Test
    public void nonMainProcessStopsOutsideMultiprocessMode() {
        // A running process named "<package>:other" with this pid makes the current process look
        // like a secondary one.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                SdkTestSupport.app().getPackageName() + ":other", Process.myPid(), null);
        shadowOf(SdkTestSupport.app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        Apptimize.setup(SdkTestSupport.app(), SdkTestSupport.APP_KEY, SdkTestSupport.options(server));
        SdkTestSupport.idle();
        // Setup stops before initialising: no instance is made and no request reaches the server.
        assertFalse(Apptimize.initialized);
        assertNull(Apptimize.getInstance());
        assertTrue(server.received().isEmpty());
    }
}
