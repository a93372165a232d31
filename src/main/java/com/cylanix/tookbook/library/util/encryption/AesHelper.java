package com.cylanix.tookbook.library.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AesHelper {

    /**
     * The AES key for a key string: the first keySizeBits / 8 bytes of the SHA-256 of its UTF-8
     * bytes (a 256-bit key is the whole digest).
     */
    public static byte[] createAesKey(int keySizeBits, String key) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, keySizeBits / 8);
    }
}
