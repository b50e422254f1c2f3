/*
 * Runnable that logs a verify task's token and then registers that token through the verify task's
 * API client. It passes a key loaded from storage and a RegisterCallback bound to this task.
 */
package com.apptimize;

class RegisterTask implements Runnable {
    private static final String logPrefix = decode("");
    final VerifyTask verifyTask;

    RegisterTask(VerifyTask verifyTask) {
        this.verifyTask = verifyTask;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Runs once during class initialization to build logPrefix, XORing each char with the
        // five-entry key in rotation.
        int[] key = {101, 114, 89, 77, 14};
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
        Logger.info(ConnectivityUtils.TAG, logPrefix + verifyTask.token);
        // Token, context, environment and client all come from the verify task, so they must be
        // set before run.
        verifyTask.apiClient.register(verifyTask.token,
                ConnectivityUtils.loadStoredKey(verifyTask.ctx, verifyTask.env), new RegisterCallback(this));
    }
}
