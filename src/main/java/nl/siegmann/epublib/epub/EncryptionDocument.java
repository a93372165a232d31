/*
 * Parses the book's META-INF/encryption.xml and records one algorithm/URI pair per encrypted
 * entry. read fetches that resource and walks each EncryptedData element in the XML Encryption
 * namespace. For each one it takes the Algorithm attribute of the EncryptionMethod child and the
 * URI attribute of the element inside CipherData. It stores the whole list with setEncryptiondata
 * and returns the resource, or null when the book has none.
 */
package nl.siegmann.epublib.epub;

import java.util.ArrayList;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.EncryptionData;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.util.ResourceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EncryptionDocument - reads the encryption data of a book from
 * META-INF/encryption.xml.
 * 
 */
public class EncryptionDocument {

	private static final Logger log = LoggerFactory
			.getLogger(EncryptionDocument.class);
	public static final String DEFAULT_ENC_HREF = "META-INF/encryption.xml";
	public static final String ENC_ITEM_ID = "enc";

	public static final String NAMESPACE_ENC = "http://www.w3.org/2001/04/xmlenc#";
	public static final String PREFIX_ENC = "enc";
	public static final String PREFIX_DTB = "dtb";
	/**
	 * Attribute names looked up by plain name, without namespace, in read.
	 */
	public interface ENCAttributes{
		String algorithm = "Algorithm";
		String uri = "URI";
	}
	private interface ENCAttributeValues{
		public String idpf = "http://www.idpf.org/2008/embedding";
		public String adobe = "http://ns.adobe.com/pdf/enc#RC";
	}
	private interface ENCTags{
		public String encryptedData = "EncryptedData";
		public String encryptionMethod = "EncryptionMethod";
		public String cipherData = "CipherData";
		public String cipherReference = "CipherReference";
		public String enc = "enc";
	}

	/**
	 * Any parse or lookup failure is logged and swallowed; because the list is set only after the
	 * loop ends, a failure leaves the book's encryption data untouched.
	 */
	public static Resource read(Book book, Resources resources) {
		Resource EncryptionResource = null;

		try {
			EncryptionResource = resources.getByHref(DEFAULT_ENC_HREF);
			if (EncryptionResource != null) {

				Document encryptionDocument = ResourceUtil.getAsDocument(EncryptionResource);
				NodeList encryptedDataList = encryptionDocument
						.getDocumentElement().getElementsByTagNameNS(
								NAMESPACE_ENC, ENCTags.encryptedData);
				ArrayList<EncryptionData> encryptionDataList = new ArrayList<EncryptionData>();
				for (int i = 0; i < encryptedDataList.getLength(); i++) {

					// Both start null and stay null if the entry lacks that child, so an
					// EncryptionData with null fields can still be added.
					String currentAlgorighm=null,currentUri=null;
					Node encrytionNode=encryptedDataList.item(i);
					NodeList kids=encrytionNode.getChildNodes();
					// Only direct children are examined; the element-type check skips text nodes
					// such as whitespace between tags.
					for(int j=0;j<kids.getLength();j++)
					{
						Node currentNode=kids.item(j);
						if(currentNode.getNodeType()==Node.ELEMENT_NODE)
						{
							if(currentNode.getLocalName().equals(ENCTags.encryptionMethod))
							{
								Node algorithmItem=currentNode.getAttributes().getNamedItem(ENCAttributes.algorithm);
								currentAlgorighm=algorithmItem.getNodeValue();
							}
							else if(currentNode.getLocalName().equals(ENCTags.cipherData))
							{
								NodeList cipherKids=currentNode.getChildNodes();
								for(int k=0;k<cipherKids.getLength();k++)
								{
									Node cipherItem=cipherKids.item(k);
									if(cipherItem.getNodeType()==Node.ELEMENT_NODE)
									{
										// If CipherData holds several element children, the last
										// one's URI wins.
										Node uriItem=cipherItem.getAttributes().getNamedItem(ENCAttributes.uri);
										currentUri=uriItem.getNodeValue();
									}
								}
							}
						}
					}

					encryptionDataList.add(new EncryptionData(currentAlgorighm, currentUri));
				}
				book.setEncryptiondata(encryptionDataList);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Null when the book has no encryption.xml; otherwise the resource is returned even if
		// parsing failed.
		return EncryptionResource;
	}
}
