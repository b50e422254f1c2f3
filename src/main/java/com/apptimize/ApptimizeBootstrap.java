/*
 * Static entry point that hands startup straight to Apptimize.bootstrap().
 */
package com.apptimize;

public class ApptimizeBootstrap {
    public static void start() {
        Apptimize.bootstrap();
    }
}
