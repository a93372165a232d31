package com.cylanix.tookbook.library.util;

import com.cylanix.tookbook.library.web.WebBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

    /**
     * Name prefix of a stored book file in the library dir: the 40 hex digits of the SHA-1 of
     * "guid_userId". All hashes have the same length, so none is the prefix of another.
     */
    public static String getBookHash(int bookGuid, int userId) {
        return WebBase.computeSHAHash(bookGuid + "_" + userId);
    }

    /**
     * Writes the files of a zip (an unpacked EPUB) into dir, keeping their paths.
     */
    public static void unzip(String zipPath, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            File file = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            out.close();
        }
        in.close();
    }
}
