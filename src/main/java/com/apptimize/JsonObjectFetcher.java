/*
 * Value adapter that exposes the config held by a SettingsHolder as a JSONObject: get serializes
 * holder.config, and set replaces it with the result of ConfigParser.parse. The name and a debug
 * message come from strings decoded when the class loads.
 */
package com.apptimize;

import lombok.SneakyThrows;
import org.json.JSONObject;

class JsonObjectFetcher extends ValueAdapter<JSONObject> {

    private static final String[] strings;

    // The strings are stored XOR-encoded
    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        // This uses the same per-position XOR as the other adapters, with the key chosen by i % 5
        // and the result interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 52;
                        break;
                    default:
                        key = 93;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    final SettingsHolder holder;

    JsonObjectFetcher(SettingsHolder holder) {
        this.holder = holder;
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    @SneakyThrows
    public JSONObject get() {
        return holder.config.toJson();
    }

    @Override
    public void set(JSONObject obj) {
        // A null object is logged. When DebugFlags.ENABLE_ASSERTS is zero, holder.config is left
        // as it was; otherwise the null is still passed to ConfigParser.parse.
        if (obj == null) {
            Logger.debug(SettingsHolder.TAG, strings[1]);
            if (DebugFlags.ENABLE_ASSERTS == 0) return;
        }

        holder.config = ConfigParser.parse(obj);
    }

}
