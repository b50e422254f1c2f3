/*
 * Condition leaf that evaluates to the value stored under its key in the evaluation context's
 * attribute map. writeTo serializes only the key, under the STRINGS[2] field of the given
 * JSONObject. log writes the key between two fixed strings under ExpressionRule.logTag.
 */
package com.apptimize;

import org.json.JSONObject;

import lombok.SneakyThrows;

class NamedAttribute extends Condition {
    private String key;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public NamedAttribute(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(EvalContext context) {
        // What comes back for a missing key is whatever getAttributes' map returns, passed on
        // without any check here.
        return context.getAttributes().get(key);
    }

    @Override
    @SneakyThrows
    public void writeTo(JSONObject result) {
        result.put(STRINGS[2], key);
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, STRINGS[0] + key + STRINGS[1]);
    }

    // strings are stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
