package com.apptimize;

/** Owner of SdkParametersCollector; its guard is an opaque counter left at 0. */
class SdkParametersLoader {
    static int guard;
}
