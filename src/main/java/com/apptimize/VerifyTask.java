package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Registers this install with the SDK's server under the pairing token; sets verified when the server accepted it. */
final class VerifyTask implements Runnable {
    final String token;
    final AppSession apiClient;
    final Context ctx;
    final SessionManager env;
    final AtomicBoolean verified;

    VerifyTask(String token, AppSession apiClient, Context ctx, SessionManager env, AtomicBoolean verified) {
        this.token = token;
        this.apiClient = apiClient;
        this.ctx = ctx;
        this.env = env;
        this.verified = verified;
    }

    @Override
    public void run() {
        new RegisterTask(this).run();
    }
}
