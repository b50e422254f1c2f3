package com.apptimize;

import static com.apptimize.SdkTestSupport.app;
import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.apptimize.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    private StubHttpServer server;
    private final Mirrored main = new Mirrored();
    private final AtomicInteger synced = new AtomicInteger();

    /** A part whose state the processes mirror: a list of added items, its key is their count. */
    static class Mirrored implements ConfigSync {
        final List<String> items = new ArrayList<>();
        int marked;

        void add(String item) {
            items.add(item);
        }

        @Override
        public synchronized long computeHash() {
            return items.size();
        }

        @Override
        public void load() {
        }

        @Override
        public void flush() {
            marked++;
        }

        EventNotifier bind(DebugFlags2 hub) throws Exception {
            return new MethodBinder(this).setName("mirror")
                    .addMethod("add", Mirrored.class.getDeclaredMethod("add", String.class)).bind(hub);
        }
    }

    private ServiceController<ApptimizeService> service;
    // The hidden Bundle keys are blank, so all fields of a message share one key; distinct stand-in
    // values (restored after each test) let the event and metric fields travel apart.
    private final String[] hidden = PollingMessengerClient.strings.clone();

    @Before
    public void startServer() throws Exception {
        server = new StubHttpServer();
        // the IPC thread of an earlier test was quit with its looper
        SdkTestSupport.setStatic(IpcHandler.class, "instance", null);
    }

    @After
    public void stop() {
        SdkTestSupport.reset();
        if (service != null) {
            service.destroy();
        }
        server.close();
        System.arraycopy(hidden, 0, PollingMessengerClient.strings, 0, hidden.length);
    }

    private static void distinctKeys() {
        for (int i = 0; i < PollingMessengerClient.strings.length; i++) {
            PollingMessengerClient.strings[i] = "k" + i;
        }
    }

    /** The main process: the SDK's service runs here and the SDK starts in multiprocess mode. */
    private void startMain() throws Exception {
        service = Robolectric.buildService(ApptimizeService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ApptimizeService.class), service.get().onBind(null));
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server).setMultiprocessModeEnabled(true));
        main.bind(Apptimize.lifecycle.getHost());
    }

    /** A secondary process: its own hub, state and client, with another pid. */
    private final Mirrored otherState = new Mirrored();
    private PollingMessengerClient other;
    private EventNotifier otherNotifier;

    private void startSecondary() throws Exception {
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        SessionStorage storage = new SessionStorage();
        storage.multiprocess = true;
        DebugFlags2 hub = new DebugFlags2(storage);
        other = new PollingMessengerClient(hub, app(), new Tracker(Apptimize.lifecycle));
        storage.link = other;
        other.setCallback(new Counting(synced));
        otherNotifier = otherState.bind(hub);
    }

    @Test
    public void secondaryEventReachesMainStateAndSyncIsAnswered() throws Exception {
        distinctKeys();
        startMain();
        startSecondary();
        otherState.add("x");
        otherNotifier.send("add", otherState.getKey(), "x");
        await(() -> main.items.contains("x"));
        other.requestSync();
        await(() -> synced.get() == 1);
    }

    @Test
    public void resetFromAnotherProcessDisablesTheSdk() throws Exception {
        startMain();
        startSecondary();
        assertTrue(Apptimize.getInstance() != null);
        other.requestReset();
        await(() -> Apptimize.getInstance() == null);
    }

    @Test
    public void keyMismatchSchedulesAResync() throws Exception {
        distinctKeys();
        startMain();
        startSecondary();
        Apptimize.lifecycle.storage.link.setCallback(new Counting(synced));
        other.recordMetric("mirror", "", 99, null);
        SdkTestSupport.sleep(500);
        assertEquals(0, synced.get());
        await(() -> synced.get() == 1);
    }

    @Test
    public void singleProcessSinkMarksEventsLocally() throws Exception {
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        main.bind(Apptimize.lifecycle.getHost());
        EventSinkBase sink = Apptimize.lifecycle.storage.link;
        assertTrue(sink instanceof OfflineEventSink);
        sink.recordEvent("mirror", "add", 0, new Object[]{"x"});
        assertEquals(1, main.marked);
        assertTrue(main.items.isEmpty());
    }

    @Test
    public void preferencesAreReadBack() {
        PreferenceStore store = ProcessManager.getInstance();
        store.init(app());
        store.putBoolean(app(), "flag", true);
        store.putString(app(), "id", "abc");
        assertTrue(store.getBoolean(app(), "flag", false));
        assertEquals("abc", store.getString(app(), "id", null));
        // a key holding another type gives the default
        assertFalse(store.getBoolean(app(), "id", false));
    }

    static class Counting implements ConnectionCallback {
        final AtomicInteger count;

        Counting(AtomicInteger count) {
            this.count = count;
        }

        @Override
        public void onSuccess() {
            count.incrementAndGet();
        }

        @Override
        public void onFailure() {
            count.addAndGet(100);
        }
    }
}
