// Stands in for epublib's nl.siegmann.epublib.domain.Spine (the reading order). Only the members
// the app calls.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class Spine {

    private final List<Resource> resources = new ArrayList<Resource>();

    public void addResource(Resource resource) {
        resources.add(resource);
    }

    public int size() {
        return resources.size();
    }

    public Resource getResource(int index) {
        return resources.get(index);
    }
}
