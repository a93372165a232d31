package com.cylanix.tookbook.library.util;

import com.cylanix.tookbook.library.web.WebBase;

public class IOUtils {

    /**
     * Name prefix of a stored book file in the library dir: the 40 hex digits of the SHA-1 of
     * "guid_userId". All hashes have the same length, so none is the prefix of another.
     */
    public static String getBookHash(int bookGuid, int userId) {
        return WebBase.computeSHAHash(bookGuid + "_" + userId);
    }
}
