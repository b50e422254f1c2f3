package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * This device's id for the SDK: the install id (ConnectivityUtils.loadStoredKey), created once and kept.
 * Also two small helpers the rules use.
 */
public class DeviceIdentity {
    private static volatile Context appContext;
    private static volatile String deviceId;

    /** Called by setup before anything asks for the id. */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getDeviceId() {
        String id = deviceId;
        if (id == null && appContext != null) {
            synchronized (DeviceIdentity.class) {
                if (deviceId == null) {
                    deviceId = ConnectivityUtils.loadStoredKey(appContext, null);
                }
                id = deviceId;
            }
        }
        return id;
    }

    /** The map's values cast to the given type (ClassCastException when one is not of it). */
    public static <T> Map<String, T> castValues(Map<String, ?> values, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    /** How many of the arguments are not null. */
    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
