package com.apptimize;

/** Told when the app changed the attributes that targeting reads. */
public interface BuildConfig {
    void onValuesChanged();
}
