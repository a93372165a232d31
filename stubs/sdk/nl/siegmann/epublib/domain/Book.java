// Stands in for epublib's nl.siegmann.epublib.domain.Book (an EPUB book in memory). Only the
// members the app calls, plus the project's setEncryptiondata, which the served jar lacks.
package nl.siegmann.epublib.domain;

import java.util.List;

public class Book {

    private Resource opfResource;
    private Resources resources = new Resources();
    private Metadata metadata = new Metadata();
    private Spine spine = new Spine();
    private TableOfContents tableOfContents = new TableOfContents();
    private List<EncryptionData> encryptiondata;

    /** The book's package document (OPF); its href gives the book's folder. */
    public Resource getOpfResource() {
        return opfResource;
    }

    public void setOpfResource(Resource opfResource) {
        this.opfResource = opfResource;
    }

    /** Every file of the book; the OPF's manifest items by their href relative to the OPF's folder. */
    public Resources getResources() {
        return resources;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The reading order. */
    public Spine getSpine() {
        return spine;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    /** What META-INF/encryption.xml lists (EncryptionDocument.read sets it); null without that file. */
    public List<EncryptionData> getEncryptiondata() {
        return encryptiondata;
    }

    public void setEncryptiondata(List<EncryptionData> encryptiondata) {
        this.encryptiondata = encryptiondata;
    }
}
