// Stands in for the project's nl.siegmann.epublib.domain.EncryptionData (one EncryptedData entry of
// META-INF/encryption.xml), which the served epublib jar lacks.
package nl.siegmann.epublib.domain;

public class EncryptionData {

    private final String algorithm;
    private final String uri;

    public EncryptionData(String algorithm, String uri) {
        this.algorithm = algorithm;
        this.uri = uri;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** The encrypted file's path inside the EPUB, e.g. "OEBPS/fonts/a.otf". */
    public String getUri() {
        return uri;
    }
}
