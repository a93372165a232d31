package com.cylanix.tookbook.library.listeners;

import java.io.InputStream;

/**
 * Serves the files of an unpacked book to a reader by folder and file name.
 */
public interface ContentListener {

    long getLength(String path, String filePath);

    boolean isExists(String path, String filePath);

    long getLastModified(String path, String filePath);

    InputStream getInputStream(String path, String filePath);
}
