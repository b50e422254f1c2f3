package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** When each experiment was first enrolled, and in which phases the user has run it. */
public class VariantCache {
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Set<Long> participated = new HashSet<>();
    private final Map<Long, Set<Integer>> runPhases = new HashMap<>();

    public synchronized void update(ResultsSnapshot snapshot) {
        long now = System.currentTimeMillis();
        for (Long id : snapshot.getIds()) {
            if (!enrollmentTimes.containsKey(id)) {
                enrollmentTimes.put(id, now);
            }
        }
    }

    /** Records that the experiment ran; true the first time it runs in this phase. */
    public synchronized boolean markRun(long id, int phase) {
        participated.add(id);
        Set<Integer> phases = runPhases.get(id);
        if (phases == null) {
            phases = new HashSet<>();
            runPhases.put(id, phases);
        }
        return phases.add(phase);
    }

    public synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<>(enrollmentTimes);
    }

    public synchronized boolean hasParticipated(Long id) {
        return participated.contains(id);
    }
}
