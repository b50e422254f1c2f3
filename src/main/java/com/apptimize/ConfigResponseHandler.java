/*
 * Deferred value adapter that takes a JSON response and installs it as the config loader's
 * configuration. set decodes the JSON with ResponseDecoder, wraps the result with
 * ConfigSource.create using the SDK context, and stores it in configLoader.config. get has nothing
 * to read back and returns null.
 */
package com.apptimize;

import org.json.JSONObject;

class ConfigResponseHandler extends ValueAdapter<JSONObject> {
    private static final String[] messages = new String[]{
        decode(""),
        decode(""),
    };
    final ConfigLoader configLoader;
    final SdkContext env;

    ConfigResponseHandler(ConfigLoader configLoader, SdkContext env) {
        this.configLoader = configLoader;
        this.env = env;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with the key entry at its index modulo 5. The result is
        // interned, so equal constants share one instance.
        int[] key = {65, 18, 37, 44, 67};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public boolean isDeferred() {
        return true;
    }

    @Override
    public String getName() {
        return messages[0];
    }

    @Override
    public JSONObject get() {
        return null;
    }

    @Override
    public void set(JSONObject value) {
        // A null response is ignored, and the previous config stays in place.
        if (value != null) {
            try {
                configLoader.config = ConfigSource.create(ResponseDecoder.decode(value), env);
            } catch (SdkException e) {
                // If decoding or creation fails, the error is logged and configLoader.config keeps
                // its earlier value.
                Logger.error(ConfigLoader.TAG, messages[1], e);
            }
        }
    }
}
