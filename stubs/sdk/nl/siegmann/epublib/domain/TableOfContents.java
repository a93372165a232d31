// Stands in for epublib's nl.siegmann.epublib.domain.TableOfContents. Only the members the app
// calls; the entries of every level are kept in one list, in document order.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TableOfContents {

    private final List<TOCReference> tocReferences = new ArrayList<TOCReference>();

    public List<TOCReference> getTocReferences() {
        return tocReferences;
    }
}
