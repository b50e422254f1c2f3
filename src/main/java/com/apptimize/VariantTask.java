/*
 * Runnable that applies one variant id through Apptimize.core.variants(). It returns early when
 * Apptimize.restrictions is set and its isRestricted check for VERBOSE level, the Apptimize tag
 * and STRINGS[1] holds. If core is null it logs an error and returns instead.
 */
package com.apptimize;

final class VariantTask implements Runnable {
    final Long variantId;

    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    VariantTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        // The restriction check, the null check and apply all happen in one hold of
        // Apptimize.lock, so no other code synchronized on that lock can run between them.
        synchronized (Apptimize.lock) {
            if (Apptimize.restrictions != null && Apptimize.restrictions.isRestricted(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[1])) {
                return;
            }
            if (Apptimize.core == null) {
                Logger.error(Apptimize.logTag, STRINGS[0]);
                return;
            }
            // variantId is passed to apply as the boxed Long it was constructed with.
            Apptimize.core.variants().apply(variantId);
        }
    }

    // strings are stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
