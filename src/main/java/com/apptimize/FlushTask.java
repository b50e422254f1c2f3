/*
 * Runnable that asks the core's event store to upload now, holding Apptimize.lock so that the
 * checks and the upload run under one lock. It returns early if the restrictions report the
 * verbose message as restricted. If there is no core, it logs a warning instead of uploading.
 */
package com.apptimize;

final class FlushTask implements Runnable {
  private static final String[] messages = {decode(""), decode("")};

  // Reverses the XOR masking applied to string constants
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 127;
          break;
        case 1:
          key = 99;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 70;
          break;
        default:
          key = 29;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public void run() {
    synchronized (Apptimize.lock) {
      // The restriction check runs first, so a restricted state neither uploads nor warns.
      if (Apptimize.restrictions != null && Apptimize.restrictions.isRestricted(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag,  messages[1])) {
        return;
      }
      if (Apptimize.core != null) {
        Apptimize.core.getEventStore().uploadNow();
        return;
      }

      Logger.warn(Apptimize.logTag,  messages[0]);
    }
  }
}
