// Stands in for the EPUB renderer's ContentListener: the app hands the renderer each file of a book
// through it. path is the book's folder, href the file's path inside it.
package com.syrevan.epub;

import java.io.InputStream;

public interface ContentListener {

    long getLength(String path, String href);

    boolean isExists(String path, String href);

    long getLastModified(String path, String href);

    InputStream getInputStream(String path, String href);
}
