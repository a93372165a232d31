// Stands in for epublib's nl.siegmann.epublib.domain.Resources (the files of an EPUB by href).
// Only the members the app calls.
package nl.siegmann.epublib.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Resources {

    private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

    public void add(Resource resource) {
        resources.put(resource.getHref(), resource);
    }

    public Resource remove(String href) {
        return resources.remove(href);
    }

    /** null when the book has no such file. */
    public Resource getByHref(String href) {
        return resources.get(href);
    }
}
