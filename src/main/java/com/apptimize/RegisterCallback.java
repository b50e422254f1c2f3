package com.apptimize;

/** Told by AppSession how the registration of a RegisterTask went. */
final class RegisterCallback {
    private static final String TAG = RegisterCallback.class.getSimpleName();
    final RegisterTask task;

    RegisterCallback(RegisterTask task) {
        this.task = task;
    }

    void onSuccess() {
        task.verifyTask.verified.set(true);
    }

    void onFailure(String reason) {
        task.verifyTask.verified.set(false);
        Logger.warn(TAG, reason);
    }
}
