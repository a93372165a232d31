// Stands in for the project's nl.siegmann.epublib.domain.EncryptionData (one EncryptedData entry of
// META-INF/encryption.xml), which the served epublib jar lacks.
package nl.siegmann.epublib.domain;

public class EncryptionData {

    private final String algorithm;

    public EncryptionData(String algorithm, String uri) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
