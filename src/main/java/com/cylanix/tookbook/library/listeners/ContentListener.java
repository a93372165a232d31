package com.cylanix.tookbook.library.listeners;

import java.io.InputStream;

/**
 * Serves the files of an unpacked book to a reader by folder and file name.
 */
public interface ContentListener {

    InputStream getInputStream(String path, String filePath);
}
