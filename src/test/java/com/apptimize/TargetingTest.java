/*
 * Tests configuration parsing and targeting. config() builds one group with two rules: the first
 * gives experiment 11 ("match", color=red), and the second, guarded by an "all" list holding the
 * given condition, gives experiment 22 ("miss", size=big). The tests cover applying and forcing
 * variants, rejection of a malformed configuration, reuse of a saved configuration on the next
 * start, rule groups inside metadata, three-valued ExpressionRule evaluation and audience bucket
 * ranges. Rules and groups on attributes are built by reflection through rule(), attr() and
 * group().
 */
package com.apptimize;

import static org.junit.Assert.*;

import com.apptimize.stubs.StubHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Configuration and targeting. The hidden (blank) strings limit what a configuration can say: every condition of
 * an ExpressionRule is named under the blank key, so a JSON rule is either unknown (no such key) or malformed (the
 * key names several operands at once); rules on attributes are therefore built directly here. Audience buckets
 * hash with a blank digest name, so users enrol only by forced variants.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * variant(11, "match", "color", "red") gives experiment 11 named match, variant name v11, and
     * one string variable color = "red".
     */
    static String variant(long id, String name, String var, String value) {
        return "{\"experiment\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"variantName\":\"v" + id
                + "\",\"variables\":[{\"type\":\"string\",\"name\":\"" + var + "\",\"value\":\"" + value + "\"}]}}";
    }

    static String config(String missCondition) {
        return "{\"version\":1,\"groups\":[{\"\":[],\"rules\":["
                + "{\"group\":{\"\":[]},\"audiences\":[{\"\":[" + variant(11, "match", "color", "red") + "]}]},"
                + "{\"all\":[" + missCondition + "],\"audiences\":[{\"\":[" + variant(22, "miss", "size", "big") + "]}]}]}]}";
    }

    /**
     * With "{}" as the condition the second rule's condition is unknown, so only experiment 11's
     * color applies and size stays unset.
     */
    static final String CONFIG = config("{}");

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    static String var(PropertiesUtils sdk, String name) {
        // Gives the variable's value, or "none" when no applied variant sets it.
        return sdk.getVariable(ApptimizeVar.createString(name, "none"));
    }

    @Test
    public void startAppliesTheHoldingRuleAndEnrolsTheForcedVariant() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            PropertiesUtils sdk = SdkTestSupport.start(server, CONFIG, SdkTestSupport.options(server));
            SdkTestSupport.await(() -> sdk.getDataStore().getSnapshot() != null);
            assertEquals("red", var(sdk, "color"));
            assertEquals("none", var(sdk, "size"));
            // The variables apply, but getTestInfos is empty until a variant is forced.
            assertTrue(sdk.getTestInfos().isEmpty());

            AtomicInteger processed = new AtomicInteger();
            sdk.addProcessedListener(processed::incrementAndGet);
            Apptimize.forceVariant(11);
            // Forcing triggers a new processing pass; the wait needs both a processed callback and
            // a "match" entry.
            SdkTestSupport.await(() -> processed.get() > 0 && sdk.getTestInfos().containsKey("match"));
            assertEquals("v11", sdk.getTestInfos().get("match").getEnrolledVariantName());
            // After forcing, the snapshot holds only experiment 11.
            assertEquals(Collections.singleton(11L), sdk.getDataStore().getSnapshot().getIds());
            assertEquals("red", var(sdk, "color"));
        }
    }

    @Test
    public void malformedConfigurationIsReportedAndAppliesNothing() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            ShadowLog.clear();
            // A rule of the form {"":"age"} is rejected by the parser, which logs under
            // ConfigParser.TAG.
            PropertiesUtils sdk = SdkTestSupport.start(server, config("{\"\":\"age\"}"), SdkTestSupport.options(server));
            SdkTestSupport.await(() -> !ShadowLog.getLogsForTag(ConfigParser.TAG).isEmpty());
            SdkTestSupport.idle();
            // A null snapshot and color "none" show that the whole configuration was dropped,
            // including the valid first rule.
            assertNull(sdk.getDataStore().getSnapshot());
            assertEquals("none", var(sdk, "color"));
        }
    }

    @Test
    public void savedConfigurationIsUsedAtTheNextStart() throws Exception {
        // a saved ExpressionRule is written with its operator under the blank key, which reads back as malformed:
        // only a configuration without conditions survives the save, so both rules here hold
        try (StubHttpServer server = new StubHttpServer()) {
            // An empty condition makes "all" an empty list, so the second rule holds as well and
            // both variables are set.
            PropertiesUtils sdk = SdkTestSupport.start(server, config(""), SdkTestSupport.options(server));
            SdkTestSupport.await(() -> sdk.getDataStore().getSnapshot() != null);
            SdkTestSupport.reset();

            // The second start is served an empty body, yet red and big are expected, coming from
            // the configuration saved by the first start.
            PropertiesUtils again = SdkTestSupport.start(server, "", SdkTestSupport.options(server));
            SdkTestSupport.await(() -> again.getDataStore().getSnapshot() != null);
            assertEquals("red", var(again, "color"));
            assertEquals("big", var(again, "size"));
        }
    }

    static ExpressionRule rule(Condition operand, Operator op, Object value) throws Exception {
        Constructor<ExpressionRule> c = ExpressionRule.class.getDeclaredConstructor(
                ValueType.class, Condition.class, Operator.class, Object.class, SdkContext.class);
        c.setAccessible(true);
        // The constructor is called by reflection with setAccessible; typeOf(op) gives the value
        // type, and the SdkContext argument is null.
        return c.newInstance(ExpressionRule.typeOf(op), operand, op, value, null);
    }

    static ExpressionRule attr(String name, Operator op, Object value) throws Exception {
        return rule(new NamedAttribute(name), op, value);
    }

    static ExpressionRule group(Operator op, ExpressionRule... rules) throws Exception {
        // A group rule has no operand; its value is the list of child rules.
        return rule(null, op, Arrays.asList(rules));
    }

    @Test
    public void ruleGroupAppliesOnlyWhileTheMetadataConditionsHold() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            SdkTestSupport.start(server, CONFIG, SdkTestSupport.options(server));
            ExperimentManager manager = Apptimize.core.manager;
            SdkTestSupport.await(() -> manager.getSnapshot() != null);
            // resultsManager is read by reflection so metadata events can be fed to it directly.
            Field field = ExperimentManager.class.getDeclaredField("resultsManager");
            field.setAccessible(true);
            ResultsManager results = (ResultsManager) field.get(manager);

            ExpressionRule unknown = attr("missing", Operator.EQUALS, 1);
            ExperimentGroup ruleGroup = new ExperimentGroup(List.of(), List.of());
            // The rule holds because attribute "missing" is undefined, so its group applies unless
            // the metadata conditions block it.
            Rule rule = new Rule(List.of(group(Operator.IS_UNDEFINED, unknown)), List.of(), ruleGroup, List.of());
            // Two passes: with no conditions ruleGroup must be in the snapshot, with the unknown
            // condition it must not.
            for (List<ExpressionRule> conditions : List.of(List.<ExpressionRule>of(), List.of(unknown))) {
                MetaData event = new MetaData(2, conditions, List.of(new ExperimentGroup(List.of(rule), List.of())),
                        Map.of(), List.of(), Map.of());
                results.processEvent(event, new SyncState(new HashMap<>(), new ArrayList<>(), -1L),
                        results.currentState(), Collections.singleton(1L), manager.buildContext());
                assertEquals(conditions.isEmpty(), manager.getSnapshot().getExperimentGroups().contains(ruleGroup));
            }
        }
    }

    @Test
    public void expressionRulesGiveTrueFalseOrUnknown() throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("age", 30);
        user.put("color", "Red");
        Map<String, Object> device = new HashMap<>();
        device.put("age", 99);
        device.put("os", "14.2");
        // The device map has age 99 and the user map age 30; the results below match 30, so named
        // attributes read the user map.
        EvalContext ctx = new EvalContext(new ValueResolver(device), user, device, null, null, null, null, 1);

        // The string "30" equals the integer 30, so values of different types are compared after
        // conversion.
        assertEquals(true, attr("age", Operator.EQUALS, "30").evaluate(ctx));
        assertEquals(false, attr("age", Operator.GREATER_THAN, 30).evaluate(ctx));
        // 30 <= 30.000000001 is true, so the fraction is not dropped when comparing.
        assertEquals(true, attr("age", Operator.LESS_THAN_OR_EQUAL, 30.000000001).evaluate(ctx));
        // Equality ignores case: "Red" equals "red", and NOT_EQUALS "RED" is false.
        assertEquals(true, attr("color", Operator.EQUALS, "red").evaluate(ctx));
        assertEquals(false, attr("color", Operator.NOT_EQUALS, "RED").evaluate(ctx));
        // Ordering a non-numeric string gives null (unknown) rather than false.
        assertNull(attr("color", Operator.GREATER_THAN, "a").evaluate(ctx));
        assertEquals(true, attr("color", Operator.MATCHES, "r.d").evaluate(ctx));
        // An invalid pattern "(" gives unknown instead of an exception.
        assertNull(attr("color", Operator.MATCHES, "(").evaluate(ctx));
        // IN is true because 30 is in the list beside "x".
        assertEquals(true, attr("age", Operator.IN, Arrays.asList("x", 30)).evaluate(ctx));
        // NOT_IN is false because "Red" matches "red" in the list, ignoring case.
        assertEquals(false, attr("color", Operator.NOT_IN, Arrays.asList("blue", "red")).evaluate(ctx));
        ExpressionRule unknown = attr("missing", Operator.EQUALS, 1);
        assertNull(unknown.evaluate(ctx));
        // version comparison of device properties: the blank number pattern leaves it unknown, never an error
        assertNull(rule(new ValueCondition("os"), Operator.GREATER_THAN, "9.1").evaluate(ctx));

        ExpressionRule yes = attr("age", Operator.EQUALS, 30);
        ExpressionRule no = attr("age", Operator.EQUALS, 31);
        // AND of true and unknown is unknown, while a false anywhere makes AND false even beside
        // unknown.
        assertNull(group(Operator.AND, yes, unknown).evaluate(ctx));
        assertEquals(false, group(Operator.AND, unknown, no, yes).evaluate(ctx));
        // OR with any true is true; OR of false and unknown stays unknown.
        assertEquals(true, group(Operator.OR, unknown, yes).evaluate(ctx));
        assertNull(group(Operator.OR, no, unknown).evaluate(ctx));
        // NOT flips false to true and leaves unknown unknown.
        assertEquals(true, group(Operator.NOT, no).evaluate(ctx));
        assertNull(group(Operator.NOT, unknown).evaluate(ctx));
        // IS_UNDEFINED and IS_DEFINED test whether the child gives a value: unknown counts as
        // undefined, and false counts as defined.
        assertEquals(true, group(Operator.IS_UNDEFINED, unknown).evaluate(ctx));
        assertEquals(true, group(Operator.IS_DEFINED, no).evaluate(ctx));

        // from JSON: no operator is unknown; one blank key naming several operands at once is malformed
        assertNull(ExpressionRule.fromJson(new JSONObject("{}"), null).evaluate(ctx));
        try {
            // A malformed JSON rule must throw, and the exception must be a JSONException.
            ExpressionRule.fromJson(new JSONObject("{\"\":\"age\"}"), null);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof org.json.JSONException);
        }
    }

    @Test
    public void audienceBucketsSelectVariantsByRange() throws Exception {
        // The first variant covers buckets 10 to 20 by its bounds; the second, {}, has none.
        AudienceConfig audience = AudienceConfig.fromJson(new JSONObject(
                "{\"\":[{\"key\":\"seed\",\"bucketStart\":10,\"bucketEnd\":20},{}]}"), null);
        // the digest name is a hidden (blank) string: no bucket, logged, never an exception
        assertNull(audience.computeBucket("0a1b"));
        // A configuration with no audience list gives no bucket either.
        assertNull(AudienceConfig.fromJson(new JSONObject("{}"), null).computeBucket("0a1b"));
        Variant variant = (Variant) audience.getVariants().get(0);
        // The range is half-open, [bucketStart, bucketEnd): 9 is out, 10 and 19 are in, 20 is out.
        assertFalse(variant.contains(9));
        assertTrue(variant.contains(10));
        assertTrue(variant.contains(19));
        assertFalse(variant.contains(20));
        // A variant without bounds contains even the last bucket, BUCKET_COUNT - 1.
        assertTrue(Variant.fromJson(new JSONObject("{}"), null).contains(Variant.BUCKET_COUNT - 1));
    }
}
