package com.apptimize;

/** Holds the SDK's configuration (experiment metadata); JsonObjectFetcher reads and writes it as JSON. */
class SettingsHolder {
    static final String TAG = SettingsHolder.class.getSimpleName();
    MetaData config;
}
