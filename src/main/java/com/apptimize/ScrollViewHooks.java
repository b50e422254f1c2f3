/*
 * Registers one binding with a BindingRegistry that pairs a Boolean-valued attribute with a
 * ScrollView method taking a primitive boolean, with both names taken from a string table built at
 * class load.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewHooks {

    private static final String[] strings = { decode(""), decode("") };

    public static void registerScrollHandler(BindingRegistry registry) {
        registry.register(MethodFinder.create(strings[1],
                Attribute.VALUE,
                ClassTokens.of(Boolean.class),
                MethodResolver.lookup(ScrollView.class,
                        Boolean.TYPE
                        , strings[0])));
    }

    // Reverses the XOR encoding of the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a mask picked by its index modulo 5, so index 6 uses mask
        // 36 and index 9 uses 105; interning lets equal names share one instance.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
