/*
 * Collects, when called, a map describing one state-key mismatch for reporting: the replayed
 * call's name, method and arguments, both keys, and this process's id.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Details of a mismatch report: replaying another process's call here gave a different state key
 * than that process had.
 */
class MismatchTask implements Callable<Map<String, Object>> {
    final PollingMessengerClient client;
    final String name;
    final String method;
    final Object[] args;
    final long remoteKey;
    final long localKey;

    MismatchTask(PollingMessengerClient client, String name, String method, Object[] args, long remoteKey,
                 long localKey) {
        this.client = client;
        this.name = name;
        this.method = method;
        this.args = args;
        this.remoteKey = remoteKey;
        this.localKey = localKey;
    }

    @Override
    public Map<String, Object> call() {
        Map<String, Object> details = new HashMap<>();
        details.put("name", name);
        details.put("method", method);
        // Arguments are flattened to one string, each element through its own toString; a null
        // array gives "null".
        details.put("args", Arrays.toString(args));
        details.put("remoteKey", remoteKey);
        details.put("localKey", localKey);
        // The pid is asked of the client when the task runs, not when it was built.
        details.put("pid", client.getPid());
        return details;
    }
}
