package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** Where the StateSyncer's state is kept between runs of the app: the SDK's own preferences file. */
public class SdkHost {
    private final SharedPreferences preferences;

    public SdkHost(Context context) {
        preferences = context.getSharedPreferences(SdkHost.class.getName(), Context.MODE_PRIVATE);
    }

    String read(String key) {
        return preferences.getString(key, null);
    }

    void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
