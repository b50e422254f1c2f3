package com.apptimize;

import java.util.Comparator;

/** Orders threads by name, then by id, for the watchdog's stack dump. */
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        int byName = a.getName().compareTo(b.getName());
        if (byName != 0) {
            return byName;
        }
        return Long.compare(a.getId(), b.getId());
    }
}
