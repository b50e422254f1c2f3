package com.apptimize;

import android.util.Log;

/** The SDK's log: Logger's forms plus the level the app chose in its options. */
public class SdkLog extends Logger {

    // opaque switch, left at its default
    public static boolean flowFlag;

    /** Sets the lowest priority that is printed; a level LogLevelMap does not list prints nothing. */
    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        switch (LogLevelMap.levelCodes[level.ordinal()]) {
            case 1:
                threshold = Log.VERBOSE;
                break;
            case 2:
                threshold = Log.DEBUG;
                break;
            case 3:
                threshold = Log.INFO;
                break;
            case 4:
                threshold = Log.WARN;
                break;
            case 5:
                threshold = Log.ERROR;
                break;
            default:
                threshold = Integer.MAX_VALUE;
                break;
        }
    }
}
