package com.apptimize;

/** The name under which ConnectivityUtils reaches the PreferenceStore (one class). */
class ProcessManager extends PreferenceStore {
}
