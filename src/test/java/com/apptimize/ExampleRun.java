/*
 * Runnable walk-through of the SDK against a local test HTTP server. It starts the SDK with one
 * experiment, then runs the checkout code block and reads the color variable both before and after
 * forcing variant A. It then tracks an event and a goal, flushes, and prints the event names the
 * server received. Nothing is asserted; each outcome is printed instead.
 */
package com.apptimize;

import com.apptimize.stubs.StubHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example (not a test; Surefire's default run skips it): an app sets the SDK up against the stand-in server,
 * then runs a code-block test, reads a variable, tracks an event and a goal, and prints what came back.
 * Run: mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    // One experiment "checkout": its original and variant "A" (method variantA, color red).
    private static final String CONFIG = ("{'version':1,'uploadBatch':['/results'],'groups':[{'':[],'rules':[{'audiences':[{'':["
            + "{'experiment':{'id':10,'name':'checkout','variantName':'original','variables':[{'type':'bool','name':'checkout',"
            + "'value':'baseline'},{'type':'string','name':'color','value':'','returnsDefault':true}]}},"
            + "{'experiment':{'id':11,'name':'checkout','variantName':'A','variables':[{'type':'bool','name':'checkout',"
            + "'value':'variantA'},{'type':'string','name':'color','value':'red'}]}}]}]}]}]}").replace('\'', '"');

    /**
     * Records which method the SDK chose, so the printout can show it.
     */
    public static class Checkout extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variantA() {
            ran = "variantA";
        }
    }

    /** Names of the events the server has received so far. */
    private static List<String> uploaded(StubHttpServer server) throws Exception {
        List<String> names = new ArrayList<>();
        for (StubHttpServer.Received upload : server.received("/results")) {
            JSONArray events = new JSONObject(upload.text()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                // Events without a name field are skipped.
                if (events.getJSONObject(i).has("name")) {
                    names.add(events.getJSONObject(i).getString("name"));
                }
            }
        }
        return names;
    }

    @Test
    public void run() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            PropertiesUtils sdk = SdkTestSupport.start(server, CONFIG, SdkTestSupport.options(server));
            System.out.println("SDK started: " + (sdk != null) + ", install id " + DeviceIdentity.getDeviceId());

            Checkout checkout = new Checkout();
            // Nothing is enrolled yet, so this run is expected to take baseline and the variable
            // its grey default.
            sdk.runTestByName("checkout", checkout);
            System.out.println("code-block test 'checkout' ran: " + checkout.ran);
            ApptimizeVar<String> color = ApptimizeVar.createString("color", "grey");
            System.out.println("variable 'color': " + sdk.getVariable(color));

            Apptimize.forceVariant(11);
            // Forcing applies asynchronously; waiting for the test info lets the next run use
            // variant A.
            SdkTestSupport.await(() -> sdk.getTestInfos().containsKey("checkout"));
            sdk.runTestByName("checkout", checkout);
            System.out.println("forced variant 11: test ran " + checkout.ran + ", variable 'color': " + sdk.getVariable(color)
                    + ", test info " + sdk.getTestInfos().get("checkout").getEnrolledVariantName());

            sdk.trackEvent("added-to-cart", EventType.CUSTOM, Collections.<String, Object>singletonMap("items", 2));
            Apptimize.goal("purchase");
            Apptimize.flush();
            // Flush uploads in the background, so this polls the server until the goal has
            // arrived.
            SdkTestSupport.await(() -> uploaded(server).contains("purchase"));
            System.out.println("events uploaded to the server: " + uploaded(server));
            // Reset runs while the server is still open, before try-with-resources closes it.
            SdkTestSupport.reset();
        }
    }
}
