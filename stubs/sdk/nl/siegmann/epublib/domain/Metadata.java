// Stands in for epublib's nl.siegmann.epublib.domain.Metadata. Only the members the app calls.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class Metadata {

    private final List<Identifier> identifiers = new ArrayList<Identifier>();

    /** The book's unique identifier comes first. */
    public List<Identifier> getIdentifiers() {
        return identifiers;
    }
}
