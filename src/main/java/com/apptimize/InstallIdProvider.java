/*
 * Acts as a PreferenceEditor that loads an install identifier from SharedPreferences into a
 * caller-supplied AtomicReference. When none is stored, it generates a random UUID and writes it
 * through the editor. The caller keeps the same reference and reads the identifier from it after
 * edit returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class InstallIdProvider
    implements PreferenceEditor
{

    InstallIdProvider(AtomicReference guid)
    {
        fakeGuid = guid;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor)
    {
        fakeGuid.set(prefs.getString(strings[1], null));
        // A null default marks a missing entry. An existing value is kept, so repeated calls
        // return the same identifier.
        if (fakeGuid.get() == null)
        {
            fakeGuid.set(UUID.randomUUID().toString());
            // Only stages the value on the editor. It is persisted once the caller commits or
            // applies that editor.
            editor.putString(strings[0], (String)fakeGuid.get());
        }
    }

    final AtomicReference fakeGuid;
    private static final String strings[];

    // Strings are stored XOR-encoded with a repeating five-value key.
    static 
    {
        String encoded[] = { "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            strings[i] = decode(encoded[i]);
        }
    }

    private static String decode(String s)
    {
        char chars[] = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 109;
                break;

            case 1:
                key = 35;
                break;

            case 2:
                key = 33;
                break;

            case 3:
                key = 80;
                break;

            default:
                key = 74;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
