// Stands in for epublib's nl.siegmann.epublib.domain.Resource (one file of an EPUB). Only the
// members the app calls.
package nl.siegmann.epublib.domain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Resource {

    private byte[] data;
    private String href;

    public Resource(byte[] data, String href) {
        this.data = data;
        this.href = href;
    }

    /** The file's path, e.g. "OEBPS/content.opf", or "ch1.xhtml" for a manifest item beside the OPF. */
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public byte[] getData() {
        return data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }
}
