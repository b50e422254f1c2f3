package com.apptimize;

/** Work to run when its trigger fires for a bound view (see ViewBinding.runStartActions/runEndActions). */
public class PropertyRule {

    private final String trigger;
    private final Runnable payload;

    public PropertyRule(String trigger, Runnable payload) {
        this.trigger = trigger;
        this.payload = payload;
    }

    public String getTrigger() {
        return trigger;
    }

    public Runnable getPayload() {
        return payload;
    }
}
