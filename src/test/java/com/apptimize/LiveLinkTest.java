/*
 * Exercises the SDK's realtime link to a dashboard socket server under Robolectric. Each test
 * pairs the SDK through the clipboard, starts it with the realtime URL pointing at a
 * StubDashboardServer, and builds an activity; startLinked then waits for one connection. The
 * tests check the compressed JSON frames the link sends, the delivery of incoming text to a
 * RealtimeListener, reconnection after the server drops its clients, that shutdown holds when the
 * app comes back, and how actions queued before the started flag are flushed. Both servers are
 * created before each test and closed after SdkTestSupport.reset() clears the SDK statics.
 */
package com.apptimize;

import static com.apptimize.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import com.apptimize.stubs.StubDashboardServer;
import com.apptimize.stubs.StubHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {
    private StubHttpServer server;
    private StubDashboardServer dashboard;
    /**
     * Set by startLinked; shutdownEndsTheLinkEvenWhenTheAppReturns pauses and stops it to make the
     * app leave the foreground.
     */
    private ActivityController<Activity> activity;

    @Before
    public void startServers() throws Exception {
        server = new StubHttpServer();
        dashboard = new StubDashboardServer();
    }

    @After
    public void stop() throws Exception {
        // Statics are cleared first so the next test starts the SDK as a new app, then both
        // servers are closed.
        SdkTestSupport.reset();
        server.close();
        dashboard.close();
    }

    /** Starts the SDK paired through the clipboard, with the live link set to the stand-in, and starts an activity. */
    private RealtimeMessenger startLinked() {
        String key = SdkTestSupport.APP_KEY;
        // The clipboard gets the last 12 characters of the app key; for the 23-character test key
        // that is "y-0123456789", which PairingTest shows is accepted only when it matches this
        // app's key.
        SdkTestSupport.app().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", key.substring(key.length() - 12)));
        // Pairing sends a register request at start, so the register path is given a response
        // before the SDK starts.
        server.respond(AppSession.REGISTER_PATH, "{}");
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server)
                .setSetting(ApptimizeOptions.REALTIME_URL, dashboard.url()));
        // The wait for exactly one dashboard connection comes after the activity is set up, so
        // later counts start from 1.
        activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> dashboard.connections() == 1);
        return Apptimize.core.messenger;
    }

    @Test
    public void setupConnectsSendsCompressedAndRoutesServerMessages() throws Exception {
        RealtimeMessenger messenger = startLinked();
        // The first binary frame is the hello message; decompressing it gives JSON whose apiKey
        // must be the app key.
        await(() -> !dashboard.binaries().isEmpty());
        JSONObject hello = new JSONObject(ByteUtils.decompress(dashboard.binaries().get(0)));
        assertEquals(SdkTestSupport.APP_KEY, hello.getString("apiKey"));

        AtomicInteger refreshed = new AtomicInteger();
        // The listener is installed after connecting; one text frame "{}" from the server must
        // reach onRefresh exactly once.
        messenger.setListener(new CountingListener(refreshed));
        dashboard.sendText("{}");
        await(() -> refreshed.get() == 1);
    }

    @Test
    public void serverCloseReconnectsAfterTheDelay() {
        startLinked();
        // The clock is read before the clients are dropped, so a reconnect sooner than 2500 ms
        // fails the assertion below.
        long closed = System.currentTimeMillis();
        dashboard.closeClients();
        await(() -> dashboard.connections() == 2);
        assertTrue(System.currentTimeMillis() - closed >= 2500);
    }

    @Test
    public void shutdownEndsTheLinkEvenWhenTheAppReturns() {
        RealtimeMessenger messenger = startLinked();
        await(messenger::isReady);
        messenger.shutdown();
        // Waits until the server sees no open connection before the app goes to the background and
        // a new activity starts.
        await(() -> dashboard.getConnections().isEmpty());
        activity.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        // Neither the pause and stop nor the new activity may reopen the link: the dispatcher
        // stays STOPPED and the server still counts the single connection made at start.
        assertEquals(ConnectionState.STOPPED, messenger.dispatcher.state);
        assertEquals(1, dashboard.connections());
    }

    // Blank message types all take the first route, so the "started" route is reached by its own steps.
    @Test
    public void messagesQueuedBeforeStartAreSentAfterItOldestDropped() throws Exception {
        RealtimeMessenger messenger = startLinked();
        // The two frames sent on connecting come first, so the queued actions are expected from
        // index 2 on.
        await(() -> dashboard.binaries().size() == 2);
        // Twelve actions are queued before the started flag is set; the assertions below show only
        // the last ten are kept, so a0 and a1 are dropped.
        for (int i = 0; i < 12; i++) {
            messenger.sendAction("a" + i);
        }
        messenger.setStarted(true);
        // sendPending is not public, so it is called by reflection right after setStarted(true).
        Method sendPending = RealtimeMessenger.class.getDeclaredMethod("sendPending");
        sendPending.setAccessible(true);
        sendPending.invoke(messenger);
        // 2 frames from the connect plus 10 kept actions gives 12 frames.
        await(() -> dashboard.binaries().size() == 12);
        List<byte[]> sent = dashboard.binaries();
        for (int i = 0; i < 10; i++) {
            // Frame 2 + i must carry action a(i + 2): for i = 0 frame 2 holds a2, for i = 9 frame
            // 11 holds a11.
            JSONObject message = new JSONObject(ByteUtils.decompress(sent.get(2 + i)));
            assertEquals("a" + (i + 2), message.getJSONObject("").getString(""));
        }
        // Once started, a new action is sent without queuing, raising the count from 12 to 13.
        messenger.sendAction("now");
        await(() -> dashboard.binaries().size() == 13);
    }

    /**
     * Counts onRefresh calls in the shared counter; every other callback ignores its message.
     */
    static class CountingListener implements RealtimeListener {
        final AtomicInteger refreshed;

        CountingListener(AtomicInteger refreshed) {
            this.refreshed = refreshed;
        }

        @Override
        public void onRefresh() {
            refreshed.incrementAndGet();
        }

        @Override
        public void onAppDataUpdated(JSONObject message) {
        }

        @Override
        public void onMetricUpdated(JSONObject message) {
        }

        @Override
        public void onOrphanMetric(JSONObject message) {
        }

        @Override
        public void onEventRegistered(JSONObject message) {
        }

        @Override
        public void onParticipantChanged(JSONObject message) {
        }

        @Override
        public void onRemoteParticipantChanged(JSONObject message) {
        }
    }
}
