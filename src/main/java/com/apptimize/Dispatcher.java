package com.apptimize;

/** Opaque switch read by RingBuffer, left at its default. */
class Dispatcher {
    static boolean loopGuardEnabled;
}
