package com.apptimize;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptimize.stubs.StubHttpServer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** The bound view tree of the resumed activity, its JSON for the editor, property hooks and converters. */
@RunWith(RobolectricTestRunner.class)
public class VisualEditingTest {

    private TextView text;
    private ScrollView scroll;

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        FeatureSwitches.setVisualChangesEnabled(false);
    }

    /** Starts the SDK (visual changes on by default) and resumes an activity with a code-built layout. */
    private Binder startAndBind(StubHttpServer server) {
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("Hello");
        scroll = new ScrollView(activity);
        layout.addView(text);
        layout.addView(scroll);
        activity.setContentView(layout);
        controller.start().resume().visible();
        SdkTestSupport.idle();
        return Apptimize.binder;
    }

    private static JSONObject jsonOf(Binder binder, Observable node) {
        JSONObject[] json = new JSONObject[1];
        binder.getEventDispatcher().runLogged(() -> json[0] = node.toJson());
        return json[0];
    }

    /** The value of the named property in a node's JSON (blank hidden keys: the properties array is all that stays). */
    private static Object property(JSONObject nodeJson, String name) throws Exception {
        JSONArray properties = nodeJson.getJSONArray("");
        for (int i = 0; i < properties.length(); i++) {
            if (name.equals(properties.getJSONObject(i).optString("current", null))) {
                return properties.getJSONObject(i).opt("");
            }
        }
        throw new AssertionError("no property " + name + " in " + nodeJson);
    }

    @Test
    public void resumedActivityIsBoundAndItsViewsListedAsJson() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            Binder binder = startAndBind(server);
            assertNotNull("setup builds the binder when visual changes are on", binder);
            ViewModel textNode = binder.getModel(text);
            assertNotNull(textNode);
            assertNotNull(binder.getModel(scroll));

            JSONObject textJson = jsonOf(binder, textNode);
            assertEquals("Hello", property(textJson, "text"));
            assertEquals(text.getWidth(), property(textJson, "width"));
            assertEquals(text.getHeight(), property(textJson, "height"));
            // the ScrollView lists the property ScrollViewHooks registered (blank hidden name)
            property(jsonOf(binder, binder.getModel(scroll)), "");
            assertEquals(JSONObject.NULL, property(textJson, "error"));
            assertTrue(jsonOf(binder, binder).getJSONArray("").length() > 0);
            // outside the dispatcher the tree may not be read
            assertThrows(IllegalStateException.class, binder::toJson);
        }
    }

    @Test
    public void stateChangesTheViewAndTrackedSetterIsPutBackOrRefused() throws Exception {
        try (StubHttpServer server = new StubHttpServer()) {
            Binder binder = startAndBind(server);
            ViewModel textNode = binder.getModel(text);
            // a change for the TextView, nested along its key path from the top
            List<ViewKey> path = textNode.getViewKeys();
            BindingState state = new BindingState(1, Collections.<String, Object>singletonMap("text", "Bye"),
                    Collections.<PropertyRule>emptyList(), Collections.<ViewKey, BindingState>emptyMap());
            for (int i = path.size() - 1; i >= 0; i--) {
                state = new BindingState(1, Collections.<String, Object>emptyMap(),
                        Collections.<PropertyRule>emptyList(), Collections.singletonMap(path.get(i), state));
            }
            binder.setState(state);
            SdkTestSupport.idle();
            assertEquals("Bye", text.getText().toString());
            assertEquals("Bye", property(jsonOf(binder, textNode), "text"));

            // the app sets the tracked property: the pending value is put back
            MethodFinder property = binder.getRegistry().findProperty(text, "text");
            Method setter = TextView.class.getMethod("setText", CharSequence.class);
            text.setText("App");
            textNode.onInvoked(property, setter);
            SdkTestSupport.idle();
            assertEquals("Bye", text.getText().toString());

            // editing off: the hook refuses the call
            FeatureSwitches.setVisualChangesEnabled(false);
            text.setText("App");
            assertThrows(IllegalStateException.class, () -> textNode.onInvoked(property, setter));
            assertEquals("App", text.getText().toString());

            // a property set through the registry changes the view and shows as its value
            binder.getRegistry().findProperty(text, "textScaleX").setValue(text, 2.0);
            assertEquals(2f, text.getTextScaleX(), 0f);
            assertEquals(2.0, ((Number) property(jsonOf(binder, textNode), "textScaleX")).doubleValue(), 0);
        }
    }

    @Test
    public void gravityBitsChangeOnlyUnderTheMask() {
        TextView view = new TextView(SdkTestSupport.app());
        view.setGravity(Gravity.BOTTOM | Gravity.END);
        GravityStyle.startGravity.setValue(view, Gravity.START | Gravity.TOP);
        assertEquals(Gravity.BOTTOM | Gravity.START, view.getGravity());
        GravityStyle.endGravity.setValue(view, Gravity.CENTER_VERTICAL | Gravity.END);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.START, view.getGravity());
        assertEquals(Integer.valueOf(Gravity.START), GravityStyle.startGravity.getValue(view));
        assertEquals(Integer.valueOf(Gravity.CENTER_VERTICAL), GravityStyle.endGravity.getValue(view));
    }

    @Test
    public void convertersRoundTrip() throws Exception {
        DensityConverter density = new DensityConverter(1.5f);
        assertEquals(15, density.fromJson(10));
        assertEquals(11, density.toJson(16));
        assertEquals(10, density.toJson(density.fromJson(10)));
        // composed: JSON goes through the first converter, then the second
        ComposedConverter<Number, Number, Number> composed = ComposedConverter.of(new DensityConverter(2f), density);
        assertEquals(30, composed.fromJson(10));
        assertEquals(10, composed.toJson(30));

        // the blank hidden keys collapse the components to one, so only a colour of equal components survives
        ColorStateListConverter color = new ColorStateListConverter();
        assertEquals(Color.WHITE, color.fromJson(color.toJson(ColorStateList.valueOf(Color.WHITE))).getDefaultColor());

        // the adapter keeps the attributes the delegate does not know and writes them out again
        JsonConverterAdapter<JsonEntity> adapter = JsonConverterAdapter.wrap(new JsonConverter<JSONObject, JsonEntity>() {
            public JsonEntity fromJson(JSONObject value) { return new JsonEntity(); }
            public JSONObject toJson(JsonEntity value) { return new JSONObject(); }
            public Class<JSONObject> getJsonType() { return JSONObject.class; }
            public Class<JsonEntity> getEntityType() { return JsonEntity.class; }
        });
        JSONObject json = adapter.toJson(adapter.fromJson(new JSONObject().put("extra", 7)));
        assertEquals(7, json.getInt("extra"));
    }
}
