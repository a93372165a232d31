package com.cylanix.tookbook.library.util;

import java.io.RandomAccessFile;

/**
 * Undoes the Adobe font mangling of an EPUB font (listed in META-INF/encryption.xml with the
 * algorithm http://ns.adobe.com/pdf/enc#RC): the first 1024 bytes of the file are XORed with the
 * 16 bytes written in hex in the book's unique identifier, e.g. "urn:uuid:0a1b…". Doing it twice
 * gives the mangled file back.
 */
public class FontHandler {

    private static final int ADOBE_OBFUSCATED_LENGTH = 1024;

    private final String mBookIdentifier;

    public FontHandler(String bookIdentifier) {
        mBookIdentifier = bookIdentifier;
    }

    public void adobeObfuscate(String fontPath) throws Exception {
        String hex = mBookIdentifier.replace("urn:uuid:", "").replace("-", "").replace(":", "");
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        RandomAccessFile font = new RandomAccessFile(fontPath, "rw");
        byte[] head = new byte[(int) Math.min(ADOBE_OBFUSCATED_LENGTH, font.length())];
        font.readFully(head);
        for (int i = 0; i < head.length; i++) {
            head[i] = (byte) (head[i] ^ key[i % key.length]);
        }
        font.seek(0);
        font.write(head);
        font.close();
    }
}
