/*
 * Value adapter that exposes an ArrayOwner's state as a JSONArray under a fixed name: get
 * serializes through the owner, and set hands a loaded array back to it.
 */
package com.apptimize;

import org.json.JSONArray;

class JsonArrayFetcher extends ValueAdapter<JSONArray> {

    private static final String label;

    // The string is stored XOR-encoded
    static {
        char[] chars = "".toCharArray();
        // Each position picks one of five XOR keys by i % 5, and the result is interned once into
        // label.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        label = new String(chars).intern();
    }

    final ArrayOwner owner;

    JsonArrayFetcher(ArrayOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public JSONArray get() {
        return owner.toJsonArray();
    }

    @Override
    public void set(JSONArray object) {
        // A null array is ignored, which leaves the owner's current state unchanged.
        if (object != null) {
            owner.onAfterJsonLoad(object);
        }
    }

}
