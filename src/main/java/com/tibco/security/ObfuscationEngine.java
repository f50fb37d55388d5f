package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps stored passwords out of plain sight: the UTF-8 bytes are mixed with a fixed byte
 * sequence and written in Base64 behind "#!". This is obfuscation, not encryption; any build of
 * this library reads back what another wrote.
 */
public class ObfuscationEngine {

    private static final String PREFIX = "#!";

    /** The byte that position i is mixed with: a fixed, position-dependent sequence. */
    private static byte mask(int i) {
        return (byte) (0x5A ^ (i * 31 + 7));
    }

    private static byte[] mix(byte[] data) {
        for (int i = 0; i < data.length; i++) data[i] ^= mask(i);
        return data;
    }

    public static String encrypt(char[] clear) throws AXSecurityException {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(clear));
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        return PREFIX + Base64.getEncoder().encodeToString(mix(data));
    }

    /** Decodes a stored value, with or without its "#!" (or "#!!") prefix; null gives null. */
    public static char[] decrypt(String stored) throws AXSecurityException {
        if (stored == null) return null;
        String text = stored.startsWith("#!!") ? stored.substring(3) : stored.startsWith(PREFIX) ? stored.substring(2) : stored;
        try {
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(mix(Base64.getDecoder().decode(text))));
            char[] clear = new char[chars.remaining()];
            chars.get(clear);
            return clear;
        } catch (IllegalArgumentException e) {
            throw new AXSecurityException("Not an encoded value", e);
        }
    }
}
