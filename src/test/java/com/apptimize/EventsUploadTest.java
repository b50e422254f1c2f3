/*
 * Robolectric tests of event recording and upload. Each test starts the SDK with /results as its
 * upload path and waits for the first upload there. uploadedEvents parses every upload received
 * and lists the custom event names in order, so an event sent again appears again. That lets the
 * tests count retries after a failed upload, check that offline mode holds events back, and
 * confirm that values, goals and attributes are uploaded.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.StubHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Events, goals, values and attributes recorded and uploaded to the server; flush and offline. */
@RunWith(RobolectricTestRunner.class)
public class EventsUploadTest {
    private static final String CONFIG = "{\"version\":1,\"uploadBatch\":[\"/results\"]}";

    private StubHttpServer server;
    private PropertiesUtils sdk;

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer();
        sdk = SdkTestSupport.start(server, CONFIG, SdkTestSupport.options(server));
        SdkTestSupport.await(() -> !server.received("/results").isEmpty());
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    /** Names of the custom events uploaded so far, in order, each upload counted. */
    private List<String> uploadedEvents() throws Exception {
        List<String> names = new ArrayList<>();
        for (StubHttpServer.Received upload : server.received("/results")) {
            JSONArray events = new JSONObject(upload.text()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if ("event".equals(event.getString("kind")) && "CUSTOM".equals(event.getString("type"))) {
                    // optString with a null fallback keeps a custom event that has no name in the
                    // list as null.
                    names.add(event.optString("name", null));
                }
            }
        }
        return names;
    }

    private void flushAndAwait(String eventName) {
        // Flush starts an upload in the background; the wait polls the server until a batch
        // holding the named event has arrived.
        Apptimize.flush();
        SdkTestSupport.await(() -> uploadedEvents().contains(eventName));
    }

    @Test
    public void trackedEventsGoalAndAttributeAreUploadedOnFlush() throws Exception {
        sdk.trackEvent("opened", EventType.CUSTOM, Collections.<String, Object>singletonMap("screen", 2));
        sdk.setDouble("spent", 2.5);
        // A goal with a null name adds no entry to the expected list below.
        Apptimize.goal(null);
        Apptimize.goal("bought");
        sdk.saveValue("plan", "gold");
        flushAndAwait("bought");
        // The attribute must show up in the newest upload body as the user attributes object.
        SdkTestSupport.await(() -> server.received("/results").get(server.received("/results").size() - 1).text()
                .contains("\"userAttributes\":{\"plan\":\"gold\"}"));
        // setDouble is uploaded as a custom event named after its key, in order between the
        // tracked event and the goal.
        assertEquals(Arrays.asList("opened", "spent", "bought"), uploadedEvents());
    }

    @Test
    public void offlineUploadsNothingUntilBackOnline() throws Exception {
        Apptimize.setOffline(true);
        SdkTestSupport.await(() -> Apptimize.connectivity.isOffline());
        sdk.trackEvent("offline", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        Apptimize.flush();
        SdkTestSupport.idle();
        // A real sleep gives any background upload time to happen, so the missing event means
        // nothing was sent.
        SdkTestSupport.sleep(300);
        assertFalse(uploadedEvents().contains("offline"));
        Apptimize.setOffline(false);
        flushAndAwait("offline");
    }

    @Test
    public void failedUploadKeepsEventsUntilAGoodAnswerClearsThem() throws Exception {
        server.respond("/results", 500, "text/plain", "no".getBytes(StandardCharsets.UTF_8));
        sdk.trackEvent("kept", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        Apptimize.flush();
        // While the server answers 500 the event is sent again, and two sightings show it was kept
        // after a failure.
        SdkTestSupport.await(() -> Collections.frequency(uploadedEvents(), "kept") >= 2);
        server.respond("/results", "{}");
        int failedTries = Collections.frequency(uploadedEvents(), "kept");
        sdk.trackEvent("after", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        flushAndAwait("after");
        int requests = server.received("/results").size();
        Apptimize.flush();
        SdkTestSupport.await(() -> server.received("/results").size() > requests);
        // After a good answer the kept event goes out exactly once more, and the later flush does
        // not resend it.
        assertEquals(failedTries + 1, Collections.frequency(uploadedEvents(), "kept"));
    }

    @Test
    public void removingAttributesRefreshesTargeting() {
        List<String> processed = Collections.synchronizedList(new ArrayList<String>());
        sdk.addProcessedListener(() -> processed.add("refreshed"));
        sdk.saveValue("plan", "gold");
        SdkTestSupport.await(() -> !processed.isEmpty());
        processed.clear();
        // Saving the user scope empty clears its attributes and, like setting one, must trigger a
        // targeting refresh.
        sdk.saveScope(AttributeScope.USER);
        SdkTestSupport.await(() -> !processed.isEmpty());
        assertTrue(sdk.loadScope(AttributeScope.USER).isEmpty());
    }
}
