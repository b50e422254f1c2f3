package com.apptimize;

import android.content.ClipboardManager;

/** Reads the primary clip for a ClipboardThread into the thread's reference. */
final class ClipboardReadTask implements Runnable {
    final ClipboardThread thread;

    ClipboardReadTask(ClipboardThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = thread.context.getSystemService(ClipboardManager.class);
        if (clipboard != null) {
            thread.clipRef.set(clipboard.getPrimaryClip());
        }
    }
}
