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

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {
    private StubHttpServer server;
    private StubDashboardServer dashboard;

    @Before
    public void startServers() throws Exception {
        server = new StubHttpServer();
        dashboard = new StubDashboardServer();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.reset();
        server.close();
        dashboard.close();
    }

    /** Starts the SDK paired through the clipboard, with the live link set to the stand-in, and starts an activity. */
    private RealtimeMessenger startLinked() {
        String key = SdkTestSupport.APP_KEY;
        SdkTestSupport.app().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", key.substring(key.length() - 12)));
        server.respond(AppSession.REGISTER_PATH, "{}");
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server)
                .setSetting(ApptimizeOptions.REALTIME_URL, dashboard.url()));
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> dashboard.connections() == 1);
        return Apptimize.core.messenger;
    }

    @Test
    public void setupConnectsSendsCompressedAndRoutesServerMessages() throws Exception {
        RealtimeMessenger messenger = startLinked();
        await(() -> !dashboard.binaries().isEmpty());
        JSONObject hello = new JSONObject(ByteUtils.decompress(dashboard.binaries().get(0)));
        assertEquals(SdkTestSupport.APP_KEY, hello.getString("apiKey"));

        AtomicInteger refreshed = new AtomicInteger();
        messenger.setListener(new CountingListener(refreshed));
        dashboard.sendText("{}");
        await(() -> refreshed.get() == 1);
    }

    @Test
    public void serverCloseReconnectsAfterTheDelay() {
        startLinked();
        long closed = System.currentTimeMillis();
        dashboard.closeClients();
        await(() -> dashboard.connections() == 2);
        assertTrue(System.currentTimeMillis() - closed >= 2500);
    }

    // The hidden message keys and types are blank, so every message takes the first route; distinct
    // stand-in values (restored after each test) let the other routes be reached.
    private String[] hidden;

    private String[] distinctStrings() throws Exception {
        Field field = RealtimeMessenger.class.getDeclaredField("strings");
        field.setAccessible(true);
        String[] strings = (String[]) field.get(null);
        hidden = strings.clone();
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "s" + i;
        }
        return strings;
    }

    @After
    public void restoreStrings() throws Exception {
        if (hidden != null) {
            System.arraycopy(hidden, 0, distinctStrings(), 0, hidden.length);
        }
    }

    @Test
    public void stopMessageEndsTheLinkOnlyWithItsCode() throws Exception {
        String[] s = distinctStrings();
        RealtimeMessenger messenger = startLinked();
        RealtimeClient client = messenger.dispatcher;
        dashboard.sendText(new JSONObject().put(s[30], s[42]).put(s[44], 1).toString());
        await(() -> dashboard.connections() == 2);

        await(client::isConnected);
        dashboard.sendText(new JSONObject().put(s[30], s[42]).put(s[44], 8).toString());
        await(() -> dashboard.getConnections().isEmpty());
        SdkTestSupport.idle();
        assertEquals(ConnectionState.STOPPED, client.state);
        messenger.setConnected(false);
        assertEquals(ConnectionState.STOPPED, client.state);
    }

    @Test
    public void messagesQueuedBeforeStartAreSentAfterItOldestDropped() throws Exception {
        String[] s = distinctStrings();
        RealtimeMessenger messenger = startLinked();
        for (int i = 0; i < 12; i++) {
            messenger.sendAction("a" + i);
        }
        await(() -> dashboard.binaries().size() == 2);
        dashboard.sendText(new JSONObject().put(s[30], s[41]).toString());
        await(() -> dashboard.binaries().size() == 12);
        List<byte[]> sent = dashboard.binaries();
        for (int i = 0; i < 10; i++) {
            JSONObject message = new JSONObject(ByteUtils.decompress(sent.get(2 + i)));
            assertEquals("a" + (i + 2), message.getJSONObject(s[55]).getString(s[52]));
        }
        messenger.sendAction("now");
        await(() -> dashboard.binaries().size() == 13);
    }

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
