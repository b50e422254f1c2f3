package com.apptimize;

/**
 * A code-block test written by the app: one public no-argument method per variant, named as the variant's
 * method name, and baseline(), run when no variant applies.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
