/*
 * Builds checksums that stay the same however maps and sets happen to iterate, by hashing a sorted
 * text form with Adler-32; also wraps zlib compression of UTF-8 text and reads streams to their
 * end. checksumOf feeds canonical, compress and decompress mirror each other, and decompress uses
 * readAll.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Byte helpers: checksums that do not depend on iteration order, zlib payloads, stream reading. */
public class ByteUtils {

    /** Adler-32 of a canonical form of the value: map entries and set members are taken in sorted order. */
    public static long checksumOf(Object value) {
        Adler32 adler = new Adler32();
        byte[] bytes = canonical(value).getBytes(StandardCharsets.UTF_8);
        adler.update(bytes, 0, bytes.length);
        return adler.getValue();
    }

    public static void updateChecksum(Adler32 adler, long value) {
        // Feeds the long as eight bytes, most significant first: 0x0102 gives 0,0,0,0,0,0,1,2.
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Adler32.update(int) takes only the low eight bits, so the mask keeps each step to
            // one byte.
            adler.update((int) (value >>> shift) & 0xff);
        }
    }

    private static String canonical(Object value) {
        if (value instanceof Map) {
            List<String> parts = new ArrayList<String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                parts.add(canonical(entry.getKey()) + '=' + canonical(entry.getValue()));
            }
            // Sorting the entry strings makes {b=2, a=1} and {a=1, b=2} both read "{a=1,b=2}".
            Collections.sort(parts);
            return '{' + String.join(",", parts) + '}';
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                parts.add(canonical(item));
            }
            // Only sets are sorted; lists and other collections keep their iteration order, so
            // [2,1] and [1,2] give different checksums.
            if (value instanceof Set) {
                Collections.sort(parts);
            }
            return '[' + String.join(",", parts) + ']';
        }
        // Leaves and null fall back to String.valueOf, so null becomes "null".
        return String.valueOf(value);
    }

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Closing finishes the deflater and flushes its last block; reading the bytes before this
        // would give an incomplete stream.
        out.close();
        return bytes.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data));
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            // Closes the inflater and the wrapped array stream even when reading fails.
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream; the caller's stream is left open.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Arguments travel in a Bundle to the service: each one must be Serializable. */
    public static void verifySerializable(Object[] args) {
        if (args == null) {
            return;
        }
        // Null array and null elements pass; the first non-Serializable element throws with its
        // class name as the message.
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }
}
