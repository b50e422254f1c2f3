/*
 * Robolectric tests of code-block tests and dynamic variables against one experiment with three
 * variants. Enrolment happens only by forcing a variant and then waiting until the test info names
 * it. Checkout records which variant method ran, and its variant B throws. The tests check that
 * the enrolled variant's method runs and that a variant's exception is handed back instead of
 * thrown. They also check that variable reads give the variant's value or the caller's default,
 * and that run and processed listeners fire as expected.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Code-block tests, dynamic variables, test infos, run listeners and forced variants. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTestsTest {
    // One audience: the original (its values are the defaults, read by whoever is not enrolled) and variants A and B.
    // The bucket hash cannot enrol anyone (its digest name is a blank hidden string), so enrolment is by forcing.
    private static final String CONFIG = "{'version':1,'uploadBatch':['/results'],'groups':[{'':[],'rules':[{'audiences':[{'':["
            + variant(10, "original", "baseline", "'color','value':'','returnsDefault':true")
            + "," + variant(11, "A", "variantA", "'color','value':'red'},{'type':'file','name':'banner','value':'a.png','fileId':'f1'")
            + "," + variant(12, "B", "variantB", "'color','value':'blue'")
            + "]}]}]}]}";

    private StubHttpServer server;
    private PropertiesUtils sdk;

    /**
     * Builds one variant's JSON with single quotes; the color argument fills in the string
     * variable after its name, so a caller can also append further variables, as variant A does
     * with its file variable.
     */
    private static String variant(long id, String name, String method, String color) {
        return "{'experiment':{'id':" + id + ",'name':'checkout','variantName':'" + name + "','variables':["
                + "{'type':'bool','name':'checkout','value':'" + method + "'},{'type':'string','name':" + color + "}]}}";
    }

    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("A");
        }

        /**
         * Throws so variantExceptionIsReturnedToRethrow can check that the exception comes back
         * from runTestByName.
         */
        public void variantB() {
            throw new IllegalStateException("B failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    private void start(ApptimizeOptions.LogLevel level) {
        // The single-quoted config becomes valid JSON here; waiting for the first recorded event
        // means every test acts on a started SDK.
        sdk = SdkTestSupport.start(server, CONFIG.replace('\'', '"'), SdkTestSupport.options(server).setLogLevel(level));
        SdkTestSupport.await(() -> !sdk.getRecordedEvents().isEmpty());
    }

    private void force(long variantId, String name) {
        // Forcing is asynchronous, so this waits until the checkout test info names the expected
        // variant.
        Apptimize.forceVariant(variantId);
        SdkTestSupport.await(() -> sdk.getTestInfos().containsKey("checkout")
                && name.equals(sdk.getTestInfos().get("checkout").getEnrolledVariantName()));
    }

    @Test
    public void forcedVariantRunsItsMethodAndGivesItsValue() {
        start(ApptimizeOptions.LogLevel.WARNING);
        force(11, "A");
        Checkout test = new Checkout();
        // runTestByName returns null when the variant method did not throw, and only variantA must
        // have run.
        assertEquals(null, sdk.runTestByName("checkout", test));
        assertEquals(Collections.singletonList("A"), test.ran);
        assertEquals("red", sdk.getVariable(ApptimizeVar.createString("color", "none")));
        assertTrue(sdk.getTestInfos().get("checkout").userHasParticipated());
    }

    @Test
    public void variableReadWhileAPreviewWithoutItsExperimentWaitsGivesTheEnrolledValue() {
        start(ApptimizeOptions.LogLevel.WARNING);
        force(11, "A");
        ExperimentManager manager = Apptimize.core.manager;
        // The read happens while this thread holds the manager's lock with the event still queued,
        // so it must neither block nor lose the forced variant's value.
        synchronized (manager) {
            // the preview is applied once the manager is free again; until then the enrolled experiment is not in it
            manager.addEvent(new MetaData(2, List.of(), List.of(), Map.of(), List.of(), Map.of()));
            assertEquals("red", sdk.getVariable(ApptimizeVar.createString("color", "none")));
        }
    }

    @Test
    public void notEnrolledRunsBaselineAndGetsDefault() {
        start(ApptimizeOptions.LogLevel.WARNING);
        Checkout test = new Checkout();
        sdk.runTestByName("checkout", test);
        // An unknown test name also falls back to baseline, and since nothing is enrolled, the
        // test infos stay empty.
        sdk.runTestByName("unknown", test);
        assertEquals(Arrays.asList("baseline", "baseline"), test.ran);
        assertEquals("none", sdk.getVariable(ApptimizeVar.createString("color", "none")));
        assertTrue(sdk.getTestInfos().isEmpty());
    }

    @Test
    public void variantExceptionIsReturnedToRethrow() {
        start(ApptimizeOptions.LogLevel.WARNING);
        force(12, "B");
        RuntimeException thrown = sdk.runTestByName("checkout", new Checkout());
        assertEquals("B failed", thrown.getMessage());
    }

    @Test
    public void mismatchedVariableGivesDefaultAndIsReported() {
        start(ApptimizeOptions.LogLevel.DEBUG);
        force(11, "A");
        // color holds a string, so an integer read returns the default 5; the file read with id f2
        // does not match the configured f1 and returns own.png, while f1 returns a.png, giving the
        // two mismatch reports counted below.
        assertEquals(Integer.valueOf(5), sdk.getVariable(ApptimizeVar.createInteger("color", 5)));
        assertEquals("own.png", sdk.getVariable(ApptimizeVar.createFile("banner", "f2", "own.png")));
        assertEquals("a.png", sdk.getVariable(ApptimizeVar.createFile("banner", "f1", "own.png")));
        int reports = 0;
        // Mismatch reports are counted from the event log tag, which is why this test starts at
        // DEBUG level.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventLog.TAG)) {
            reports += item.msg.equals(CoreKeys.VARIABLE_MISMATCH.name()) ? 1 : 0;
        }
        assertEquals(2, reports);
    }

    @Test
    public void runListenerIsToldOnceForFirstRunAndProcessedListenerOnRefresh() {
        start(ApptimizeOptions.LogLevel.WARNING);
        List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        List<String> processed = Collections.synchronizedList(new ArrayList<String>());
        sdk.addRunListener((test, variant, first) -> runs.add(test + "/" + variant + "/" + first));
        sdk.addProcessedListener(() -> processed.add("done"));
        force(11, "A");
        // Waits for the refresh caused by forcing, so the runs below happen with variant A
        // applied.
        SdkTestSupport.await(() -> !processed.isEmpty());
        sdk.runTestByName("checkout", new Checkout());
        sdk.runTestByName("checkout", new Checkout());
        SdkTestSupport.await(() -> runs.size() >= 2);
        // The last field of each entry marks the first run; idle lets any late listener call
        // arrive before the exact list is compared.
        SdkTestSupport.idle();
        assertEquals(Arrays.asList("checkout/A/true", "checkout/A/false"), runs);
    }
}
