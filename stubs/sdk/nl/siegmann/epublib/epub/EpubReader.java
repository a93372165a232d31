// Stands in for epublib's nl.siegmann.epublib.epub.EpubReader (reads an EPUB zip into a Book). Only the
// members the app calls. It follows META-INF/container.xml to the package document (OPF), takes its
// manifest, spine and unique identifier, and the titles of its NCX table of contents.
package nl.siegmann.epublib.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubReader {

    public Book readEpub(InputStream in) throws IOException {
        Book book = new Book();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (!entry.isDirectory()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                book.getResources().add(new Resource(data.toByteArray(), entry.getName()));
            }
        }
        Resource container = book.getResources().getByHref("META-INF/container.xml");
        // epublib removes container.xml from the resources and, when it is missing, falls back to
        // OEBPS/content.opf as the package document; this stub keeps the file among the resources
        // and throws an IOException instead.
        if (container == null) {
            throw new IOException("not an EPUB: no META-INF/container.xml");
        }
        try {
            String opfHref = first(ResourceUtil.getAsDocument(container), "rootfile").getAttribute("full-path");
            Resource opf = book.getResources().remove(opfHref);
            book.setOpfResource(opf);
            String folder = opfHref.substring(0, opfHref.lastIndexOf('/') + 1);
            Document opfDocument = ResourceUtil.getAsDocument(opf);

            // manifest items are known by their href relative to the OPF's folder
            Map<String, Resource> byId = new HashMap<String, Resource>();
            NodeList items = opfDocument.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                Resource resource = book.getResources().remove(folder + item.getAttribute("href"));
                if (resource != null) {
                    resource.setHref(item.getAttribute("href"));
                    book.getResources().add(resource);
                    byId.put(item.getAttribute("id"), resource);
                }
            }
            NodeList itemrefs = opfDocument.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < itemrefs.getLength(); i++) {
                Resource resource = byId.get(((Element) itemrefs.item(i)).getAttribute("idref"));
                if (resource != null) {
                    book.getSpine().addResource(resource);
                }
            }
            String uniqueId = opfDocument.getDocumentElement().getAttribute("unique-identifier");
            NodeList identifiers = opfDocument.getElementsByTagNameNS("*", "identifier");
            for (int i = 0; i < identifiers.getLength(); i++) {
                Element identifier = (Element) identifiers.item(i);
                book.getMetadata().getIdentifiers().add(uniqueId.equals(identifier.getAttribute("id")) ? 0 : i,
                        new Identifier(identifier.getTextContent().trim()));
            }

            Resource ncx = byId.get(first(opfDocument, "spine").getAttribute("toc"));
            if (ncx != null) {
                NodeList navPoints = ResourceUtil.getAsDocument(ncx).getElementsByTagNameNS("*", "navPoint");
                for (int i = 0; i < navPoints.getLength(); i++) {
                    Element navPoint = (Element) navPoints.item(i);
                    String src = first(navPoint, "content").getAttribute("src");
                    src = src.contains("#") ? src.substring(0, src.indexOf('#')) : src;
                    book.getTableOfContents().getTocReferences().add(new TOCReference(
                            first(navPoint, "text").getTextContent().trim(), book.getResources().getByHref(src)));
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // A package or NCX document that fails to parse ends the read here with an
            // IOException, unlike epublib, which logs such errors and still returns the book.
            throw new IOException("not an EPUB: " + e.getMessage(), e);
        }
        return book;
    }

    private static Element first(Document document, String localName) {
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }

    private static Element first(Element element, String localName) {
        return (Element) element.getElementsByTagNameNS("*", localName).item(0);
    }
}
