/*
 * Tests the SDK's multiprocess mode under Robolectric. startMain creates ApptimizeService,
 * registers its binder with the shadow application so bindService reaches it, starts the SDK with
 * multiprocess mode on and binds the Mirrored part to the session's hub under the name "mirror".
 * startSecondary acts as another process by raising the shadow pid and building its own ProcessHub
 * and PollingMessengerClient. The tests check that a sync request is answered, that a reset from
 * the other process disables the SDK, that a key mismatch leads to a delayed resync, that
 * single-process mode records events locally, and that the preference store reads values back.
 */
package com.apptimize;

import static com.apptimize.SdkTestSupport.app;
import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Message;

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
    /**
     * The main process's copy of the part, bound in startMain or directly in
     * singleProcessSinkMarksEventsLocally.
     */
    private final Mirrored main = new Mirrored();
    /**
     * Counting adds 1 per success and 100 per failure, so a value of exactly 1 means one success
     * and no failure.
     */
    private final AtomicInteger synced = new AtomicInteger();

    /** A part whose state the processes mirror: a list of items, its key is their count. */
    static class Mirrored implements ConfigSync {
        final List<String> items = new ArrayList<>();
        int marked;

        @Override
        public synchronized long computeHash() {
            // The key is the item count: an empty list gives 0 and adding "x" gives 1.
            return items.size();
        }

        @Override
        public void load() {
        }

        @Override
        public void flush() {
            // singleProcessSinkMarksEventsLocally expects a recorded event to raise this to 1
            // while items stays empty.
            marked++;
        }

        @Override
        public void upload() {
        }

        void bind(ProcessHub hub) {
            // Registers this object on the hub under "mirror", the name used by recordEvent and by
            // the key announcement below.
            new MethodBinder(this).setName("mirror").bind(hub);
        }
    }

    private ServiceController<ApptimizeService> service;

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
            // Only startMain creates the service, so tests that skip it have nothing to destroy.
            service.destroy();
        }
        server.close();
    }

    /** The main process: the SDK's service runs here and the SDK starts in multiprocess mode. */
    private void startMain() {
        service = Robolectric.buildService(ApptimizeService.class).create();
        // Robolectric hands this service's binder to any bindService for the component, so the
        // SDK's binding reaches the real service in the same JVM.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ApptimizeService.class), service.get().onBind(null));
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server).setMultiprocessModeEnabled(true));
        main.bind(Apptimize.sessionManager.getHost());
    }

    /** A secondary process: its own hub and client, with another pid. */
    private PollingMessengerClient startSecondary() {
        // A pid one above the current one gives the client built below a process of its own.
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        SessionStorage storage = new SessionStorage();
        // The secondary's storage is flagged multiprocess and its link points back to the client,
        // as the main session's storage does.
        storage.multiprocess = true;
        PollingMessengerClient other = new PollingMessengerClient(new ProcessHub(storage), app(),
                new Tracker(Apptimize.sessionManager));
        storage.link = other;
        return other;
    }

    @Test
    public void setupBindsTheServiceAndASyncIsAnswered() {
        startMain();
        EventSinkBase link = Apptimize.sessionManager.storage.link;
        link.setCallback(new Counting(synced));
        // The reply arrives through the callback; success must be reported exactly once.
        link.requestSync();
        await(() -> synced.get() == 1);
    }

    @Test
    public void resetFromAnotherProcessDisablesTheSdk() {
        startMain();
        PollingMessengerClient other = startSecondary();
        assertTrue(Apptimize.getInstance() != null);
        // The reset goes from the secondary client to the main process, which must end with
        // getInstance() returning null.
        other.requestReset();
        await(() -> Apptimize.getInstance() == null);
    }

    // With blank Bundle keys the service's relay cannot name the part, so the key announcement that a
    // reply of kind 1 carries is built here: the part's name, and a key (none: 0) unlike the local one.
    @Test
    public void keyMismatchSchedulesAResync() {
        startMain();
        PollingMessengerClient link = (PollingMessengerClient) Apptimize.sessionManager.storage.link;
        link.setCallback(new Counting(synced));
        // Adding one item makes the local key 1, which differs from the announced key of 0.
        main.items.add("x");
        Message announce = Message.obtain();
        announce.what = 1;
        announce.getData().putString("", "mirror");
        // The announcement is handed straight to a ReplyHandler on the IPC looper instead of
        // travelling through the service.
        new ReplyHandler(link, IpcHandler.getInstance().getLooper()).handleMessage(announce);
        // The resync is scheduled, not immediate: after 500 ms nothing has arrived, and then
        // exactly one success follows.
        SdkTestSupport.sleep(500);
        assertEquals(0, synced.get());
        await(() -> synced.get() == 1);
    }

    @Test
    public void singleProcessSinkMarksEventsLocally() {
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        main.bind(Apptimize.sessionManager.getHost());
        EventSinkBase sink = Apptimize.sessionManager.storage.link;
        // Without multiprocess mode the session's link is an OfflineEventSink.
        assertTrue(sink instanceof OfflineEventSink);
        // Records an "add" of "x" on the mirror part; the assertions show the event marks the part
        // through flush without applying the add.
        sink.recordEvent("mirror", "add", 0, new Object[]{"x"});
        assertEquals(1, main.marked);
        assertTrue(main.items.isEmpty());
    }

    @Test
    public void preferencesAreReadBack() {
        // The ProcessManager singleton serves as the PreferenceStore and is initialised before any
        // put.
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
            // A failure adds 100 so it cannot be mistaken for a number of successes.
            count.addAndGet(100);
        }
    }
}
