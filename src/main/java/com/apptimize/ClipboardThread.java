/*
 * Worker thread that reads the clipboard off the caller's thread. run passes the thread itself to
 * a ClipboardReadTask and executes that task through SafeRunner.runGuarded, with
 * ConnectivityUtils.TAG and a decoded label. The task gets the context and the shared
 * AtomicReference through the package-visible final fields.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardThread extends Thread {
    ClipboardThread(Context context, AtomicReference clipRef){
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        // Only SafeRunner and ClipboardReadTask act here: the thread itself holds no logic beyond
        // handing its fields over.
        SafeRunner.runGuarded(ConnectivityUtils.TAG, new ClipboardReadTask(this), label);
    }

    final Context context;
    /**
     * A raw AtomicReference shared with whoever built the thread; its get and set are visible
     * across threads without extra locking.
     */
    final AtomicReference clipRef;

    private static final String label = decode("");

    // the string is stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
