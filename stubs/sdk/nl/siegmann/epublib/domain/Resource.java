// Stands in for epublib's nl.siegmann.epublib.domain.Resource (one file of an EPUB). Only the
// members the app calls; the EPUB reading that fills it comes with a later issue.
package nl.siegmann.epublib.domain;

public class Resource {

    private String href;

    /** The file's path inside the EPUB, e.g. "OEBPS/content.opf". */
    public String getHref() {
        return href;
    }
}
