// Stands in for epublib's nl.siegmann.epublib.domain.TOCReference (one entry of the table of
// contents). Only the members the app calls.
package nl.siegmann.epublib.domain;

public class TOCReference {

    private final String title;
    private final Resource resource;

    public TOCReference(String title, Resource resource) {
        this.title = title;
        this.resource = resource;
    }

    public String getTitle() {
        return title;
    }

    /** The chapter file the entry points at; null when the book lacks it. */
    public Resource getResource() {
        return resource;
    }
}
