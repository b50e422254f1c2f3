/*
 * Robolectric tests of how the SDK follows the activity lifecycle. A resumed activity triggers a
 * variant refresh and raises the manager's pendingCount, read here by reflection, and pause plus
 * stop bring it back down. The activity event dispatcher queues work until an activity exists and
 * runs posted work on the main looper thread. The watchdog reports a stalled main thread and stops
 * once the app is in the background, and in debug mode only annotated activities refresh. Each
 * test uses a fresh test server, and tearDown resets SDK state before closing that server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    private StubHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends Activity {
    }

    /**
     * Reads the private pendingCount field by reflection, which the tests treat as the number of
     * showing activities; renaming the field makes this throw NoSuchFieldException.
     */
    private static int activityCount(ExperimentManager manager) throws Exception {
        Field field = ExperimentManager.class.getDeclaredField("pendingCount");
        field.setAccessible(true);
        return (Integer) field.get(manager);
    }

    @Test
    public void resumedActivityRefreshesVariantsAndPauseStopBringCountBack() throws Exception {
        PropertiesUtils sdk = SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        AtomicInteger refreshes = new AtomicInteger();
        sdk.addProcessedListener(refreshes::incrementAndGet);
        ExperimentManager manager = Apptimize.core.manager;

        // Starting the SDK with no activity must not fire the processed listener; idle lets queued
        // work finish before the check.
        SdkTestSupport.idle();
        assertEquals(0, refreshes.get());

        // setup() drives create, start and resume, and the resume is what causes the refresh
        // awaited next.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.await(() -> refreshes.get() > 0);
        assertEquals(1, activityCount(manager));

        // Only after both pause and stop must the count be back at zero.
        controller.pause().stop();
        SdkTestSupport.idle();
        assertEquals(0, activityCount(manager));
    }

    @Test
    public void dispatcherRunsWorkOnTheActivityUiThreadAndQueuesItUntilOneAppears() throws Exception {
        ActivityEventDispatcher dispatcher = new ActivityEventDispatcher();
        LifecycleRegistrar.register(SdkTestSupport.app(), dispatcher.createHandle());
        List<Activity> early = new CopyOnWriteArrayList<>();
        // No activity exists yet, so the consumer is held instead of called.
        dispatcher.dispatch(early::add);
        SdkTestSupport.idle();
        assertTrue(early.isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Once an activity is set up, the queued consumer receives it exactly once.
        SdkTestSupport.idle();
        assertEquals(List.of(activity), early);

        List<Thread> ranOn = new CopyOnWriteArrayList<>();
        // Posting from a separate thread shows that the work moves to the main looper thread
        // instead of running on the caller.
        Thread poster = new Thread(() -> dispatcher.postWhenVisible(() -> ranOn.add(Thread.currentThread())));
        poster.start();
        poster.join();
        SdkTestSupport.await(() -> !ranOn.isEmpty());
        assertEquals(List.of(Looper.getMainLooper().getThread()), ranOn);
    }

    @Test
    public void stalledMainThreadGivesWatchdogReportWithMainStack() {
        SdkTestSupport.start(server, "{}",
                SdkTestSupport.options(server).setSetting(ApptimizeOptions.WATCHDOG, "true"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // the main thread (this test's thread) stalls: its looper is not run while waiting for the report
        String marker = "stalledMainThreadGivesWatchdogReportWithMainStack";
        // Polls the log for up to 15 seconds with real sleeps instead of idling the looper, so the
        // posted tick never runs; the report must contain this method's name, which only the main
        // thread's stack holds.
        long end = System.currentTimeMillis() + 15000;
        while (!ShadowLog.getLogsForTag(AnrWatchdog.tag).stream().anyMatch(log -> log.msg.contains(marker))) {
            assertTrue("no watchdog report", System.currentTimeMillis() < end);
            SdkTestSupport.sleep(50);
        }
        // in the background the watchdog stops
        controller.pause();
        // Pausing sends the app to the background, so no WatchdogThread may remain among live
        // threads.
        SdkTestSupport.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof WatchdogThread));
    }

    @Test
    public void inDebugModeOnlyMarkedActivitiesRefresh() throws Exception {
        PropertiesUtils sdk = SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        // debug mode comes from the app's properties asset, which the test app lacks
        Field debugMode = ExperimentManager.class.getDeclaredField("debugMode");
        debugMode.setAccessible(true);
        // Set on the running manager before the listener is added, so both activities below are
        // judged in debug mode.
        debugMode.set(Apptimize.core.manager, true);
        AtomicInteger refreshes = new AtomicInteger();
        sdk.addProcessedListener(refreshes::incrementAndGet);

        // An activity without the marker annotation goes through a full cycle and must cause no
        // refresh.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        SdkTestSupport.idle();
        assertEquals(0, refreshes.get());

        Robolectric.buildActivity(MarkedActivity.class).setup();
        SdkTestSupport.await(() -> refreshes.get() > 0);
    }
}
