package com.apptimize;

/** Diagnostic counters (static, left at 0 unless logging counts them). */
class Counters {
    static int eventCount;
}
