// Stands in for epublib's nl.siegmann.epublib.domain.Book (an EPUB book in memory). Only the
// members the app calls; the EPUB reading that fills it comes with a later issue.
package nl.siegmann.epublib.domain;

public class Book {

    private Resource opfResource;

    /** The book's package document (OPF); its href gives the book's folder. */
    public Resource getOpfResource() {
        return opfResource;
    }
}
