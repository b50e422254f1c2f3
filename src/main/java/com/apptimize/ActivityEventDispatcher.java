/*
 * Coordinates work that needs an Android activity: ActivityListeners are queued in an
 * ActivityTracker and drained on the UI thread of the attached activity, while plain tasks go to a
 * TaskQueue on a background executor. The uiThread, running and currentActivity fields mark which
 * thread is dispatching. runExclusive, runLogged and drainTasks set these marks and restore the
 * earlier values in finally blocks, so nested calls unwind correctly. dispatch reads the marks to
 * run a listener at once when the caller is already dispatching. assertOnThread, assertRunning and
 * verifyActivity throw IllegalStateException when the marks do not match the caller.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Pending operations are placed in a queue so that they are executed as soon
 * as an activity is available.
 */
public class ActivityEventDispatcher
{

    static final String TAG = ActivityEventDispatcher.class.getSimpleName();
    final ActivityTracker lifecycleHelper = new ActivityTracker(this, null);
    private final TaskQueue executor = new TaskQueue(SharedExecutors.background);
    /**
     * Holds the thread currently inside runExclusive, runLogged or drainTasks, or null outside
     * them. Those methods write it while holding this object's monitor.
     */
    private Thread uiThread = null;
    /**
     * Set only by runLogged and drainTasks. runExclusive marks the thread but leaves this flag
     * alone, so assertRunning inside runExclusive passes only if an outer call already set it.
     */
    private boolean running = false;
    private Activity currentActivity = null;
    public static boolean abortFlag = false;

    public void attachActivity(Activity activity)
    {
        lifecycleHelper.attach(activity);
        // Listeners queued while no activity was attached are drained now that one is present.
        runOnActivity();
    }

    public void detachActivity(Activity activity)
    {
        lifecycleHelper.detach(activity);
    }

    public void postToView(View v, Runnable r)
    {
        // On the main thread the wrapped runnable runs immediately through runLogged, without
        // waiting in the view's message queue. Other threads post it to the view.
        if (ConnectivityUtils.isMainThread())
        {
            runLogged(wrapForUi(r));
            if (abortFlag)
            {
                v.post(wrapForUi(r));
            }
        } else
        {
            v.post(wrapForUi(r));
        }
    }

    private Runnable wrapForUi(Runnable r)
    {
        return new RunnableWrapper(this, r);
    }

    /**
     * Runs the given runnable on the current thread while that thread is
     * marked as the dispatching thread.
     * @param r
     */
    synchronized final void runExclusive(Runnable r)
    {
        // Saving the previous value rather than clearing to null keeps an enclosing dispatch
        // marked after a nested call returns.
        Thread originalThread = uiThread;
        uiThread = Thread.currentThread();
        try
        {
            r.run();
        } finally
        {
            uiThread = originalThread;
        }
    }

    public synchronized void runLogged(final Runnable r)
    {
        final Thread originalThread = uiThread;
        final boolean wasRunning = running;
        uiThread = Thread.currentThread();
        running = true;
        try
        {
            SafeRunner.runSafely(TAG, r);
        } finally
        {
            uiThread = originalThread;
            running = wasRunning;
        }
    }

    public void enqueueGuarded(final Runnable r)
    {
        enqueueTask(new GuardedRunnable(this, r));
    }

    public void postWhenVisible(Runnable r)
    {
        dispatch(new RunnableActivityListener(this, r));
    }

    public void dispatch(ActivityListener listener)
    {
        // Only a caller already dispatching on this thread runs the listener inline, with whatever
        // activity is current. Every other caller queues it and asks for a drain.
        if (running && uiThread == Thread.currentThread())
        {
            listener.onActivity(lifecycleHelper.getActivity());
            if (!abortFlag)
            {
                return;
            }
        }
        lifecycleHelper.enqueue(listener);
        runOnActivity();
    }

    private void runOnActivity()
    {
        // With no activity attached the listener stays queued; attachActivity calls this method
        // again later.
        Activity activity = lifecycleHelper.getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new DrainTasksRunnable(this, activity));
            return;
        } else
        {
            Logger.warn(TAG, strings[4]);
            return;
        }
    }

    synchronized void drainTasks(Activity activity)
    {
        boolean abort = abortFlag;
        // The drain is posted to the UI thread and may run after another activity has been
        // attached. A stale drain returns and leaves the queue for the new activity's drain.
        if (lifecycleHelper.getActivity() != activity)
        {
            Logger.debug(TAG, strings[7]);
            return;
        }
        final Thread originalThread = uiThread;
        uiThread = Thread.currentThread();
        final boolean wasRunning = running;
        running = true;
        final Activity previousActivity = currentActivity;
        currentActivity = activity;
        try
        {
            // Polls until the tracker returns null, running each listener with the activity this
            // drain was started for.
            ActivityListener listener = lifecycleHelper.poll(activity);
            do
            {
                if (listener == null)
                {
                    break;
                }
                SafeRunner.runSafely(TAG, new ListenerInvocation(this, listener, activity));
                listener = lifecycleHelper.poll(activity);
            } while (!abort);
            return;
        } finally
        {
            uiThread = originalThread;
            running = wasRunning;
            currentActivity = previousActivity;
        }
    }

    public void enqueueTask(Runnable r)
    {
        executor.execute(r);
    }

    public void assertOnThread()
    {
        // Outside strict mode this check does nothing.
        if (Config.strictMode)
        {
            synchronized (this)
            {
                if (uiThread != Thread.currentThread())
                {
                    Logger.error(TAG, strings[3]);
                    throw new IllegalStateException(strings[2]);
                }
            }
        }
    }

    public synchronized void verifyActivity(Activity activity)
    {
        // Compares references, so a different instance of the same activity class also fails.
        if (lifecycleHelper.getActivity() != activity)
        {
            Logger.error(TAG, strings[6]);
            throw new IllegalStateException(strings[5]);
        } else
        {
            return;
        }
    }

    public synchronized void assertRunning()
    {
        // In non-strict mode only the running flag is checked.
        assertOnThread();
        if (!running)
        {
            Logger.error(TAG, strings[1]);
            throw new IllegalStateException(strings[0]);
        } else
        {
            return;
        }
    }

    public DispatcherHandle createHandle()
    {
        return new DispatcherHandle(this);
    }

    /**
     * Filled once by the static initializer below and indexed by the log and exception messages
     * above.
     */
    private static final String strings[];

    // Strings are stored XOR-encoded with a repeating five-value key.
    static 
    {
        String encoded[] = { "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            strings[i] = decode(encoded[i]);
        }
    }

    private static String decode(String s)
    {
        // Works on a copy of the characters and returns an interned string of the same length.
        char chars[] = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 89;
                break;

            case 1:
                key = 82;
                break;

            case 2:
                key = 46;
                break;

            case 3:
                key = 44;
                break;

            default:
                key = 49;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
