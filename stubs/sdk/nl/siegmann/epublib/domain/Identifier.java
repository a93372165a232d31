// Stands in for epublib's nl.siegmann.epublib.domain.Identifier (a dc:identifier). Only the
// members the app calls.
package nl.siegmann.epublib.domain;

public class Identifier {

    private final String value;

    public Identifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
