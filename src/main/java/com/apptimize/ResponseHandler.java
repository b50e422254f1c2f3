/*
 * Deferred value adapter that parses a JSON response into the config requester's configuration.
 * set logs a warning, parses with ConfigParser and stores the result in configRequester.config.
 * get returns null.
 */
package com.apptimize;

import org.json.JSONObject;

class ResponseHandler extends ValueAdapter<JSONObject> {
    private static final String[] messages = new String[]{
        decode(""),
        decode(""),
    };
    final ConfigRequester configRequester;

    ResponseHandler(ConfigRequester configRequester) {
        this.configRequester = configRequester;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each char is XORed with the key value at its index modulo 5, and the result is interned.
        int[] key = {71, 59, 81, 59, 39};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public String getName() {
        return messages[1];
    }

    @Override
    public JSONObject get() {
        return null;
    }

    @Override
    public boolean isDeferred() {
        return true;
    }

    @Override
    public void set(JSONObject value) {
        // Null responses are ignored, and the previous config stays.
        if (value != null) {
            Logger.warn(ConfigRequester.TAG, messages[0]);
            // There is no catch here, so a parse exception reaches the caller, and the assignment
            // does not happen.
            configRequester.config = ConfigParser.parse(value);
        }
    }
}
