/*
 * DrawableBase subclass whose constructor passes the base class descriptionPrefix followed by the
 * target drawable's string form.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class DrawableDescription extends DrawableBase {
    private static final String descriptionPrefix = decode("");

    // Reverses the XOR masking applied to string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the character's index mod 5, so it repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DrawableDescription(Drawable target) {
        // String concatenation turns a null target into the text null instead of throwing.
        super(descriptionPrefix + target);
    }
}
