/*
 * Reads the first text item from the system clipboard and records it in an SdkConfig. readClipText
 * calls readClipData, which reads the primary clip directly on the main thread. On any other
 * thread it starts a ClipboardThread that shares an AtomicReference, then blocks in join until
 * that thread ends. A missing clipboard service, a SecurityException or NullPointerException while
 * reading, an interruption, an empty clip or null text all leave the config unchanged.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class ClipboardReader {
    private static final String[] clipboardStrings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR masking applied to string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static ClipData readClipData(Context context) {
        final ClipData clipData;

        if (ConnectivityUtils.isMainThread()) {
            try {
                ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                if (clipboard == null) {
                    Logger.warn(ConnectivityUtils.TAG, clipboardStrings[1]);
                    return null;
                }
                clipData = clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                Logger.warn(ConnectivityUtils.TAG, clipboardStrings[3]);
                return null;
            } catch (NullPointerException e) {
                // A NullPointerException from the clipboard call counts as no data and is not
                // logged.
                return null;
            }
        } else {
            // Carries the result out of the worker thread; it stays null if the thread stores
            // nothing.
            AtomicReference<ClipData> dataRef = new AtomicReference<>(null);
            Thread clipboardThread = new ClipboardThread(context, dataRef);
            clipboardThread.start();
            try {
                // Joining makes whatever the worker stored visible to the dataRef.get call below.
                clipboardThread.join();
            } catch (InterruptedException e) {
                Logger.error(ConnectivityUtils.TAG, clipboardStrings[2]);
                // Clear the thread interrupted flag upon exception
                Thread.interrupted();
                return null;
            }
            clipData = dataRef.get();

        }
        return clipData;
    }

    /**
     * Returns the same sdkConfig it was given, changed only when the first clip item has non-null
     * text.
     */
    public static SdkConfig readClipText(Context context,
                                         SdkConfig sdkConfig) {
        final ClipData clip = readClipData(context);
        try {
            if (clip == null || clip.getItemCount() == 0) {
                Logger.verbose(ConnectivityUtils.TAG, clipboardStrings[4]);
                return sdkConfig;
            }
        } catch (SecurityException e) {
            throw e;
        }

        // Only the first item is used; any later items are ignored.
        ClipData.Item item = clip.getItemAt(0);

        if (item.getText() == null) {
          return sdkConfig;
        }

        String text = item.getText().toString();
        if (text == null)  {
          return sdkConfig;
        }

        sdkConfig.setClipboardText(text);
        return sdkConfig;
    }
}
