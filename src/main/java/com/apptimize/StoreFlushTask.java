/*
 * Runnable that adds one request entry to an entry store. When the store's policy is ready, it
 * stores the entry directly. Otherwise it publishes the entry and its flushing handle on the
 * store's queue under a fixed key.
 */
package com.apptimize;

class StoreFlushTask implements Runnable {
    private static final String storeKey = decode("");
    final EntryStore entryStore;
    final AbstractRequest entryToAdd;
    final StoreFlushing entryStoreFlushing;

    StoreFlushTask(EntryStore entryStore, AbstractRequest entryToAdd, StoreFlushing entryStoreFlushing) {
        this.entryStore = entryStore;
        this.entryToAdd = entryToAdd;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with key[i % 5] once at class load, giving the interned queue
        // key.
        int[] key = {21, 20, 34, 39, 120};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // Readiness is checked when the task runs, not when it is built, so it reflects the
        // store's state at execution time.
        if (entryStore.store.getPolicy().isReady()) {
            entryStore.storeEntry(entryToAdd, entryStoreFlushing);
            if (ClassTokens.debug == 0) {
                return;
            }
        }
        entryStore.queue.publish(storeKey, entryToAdd, entryStoreFlushing);
    }
}
