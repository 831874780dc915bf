/*
 * Signs one element of an XML file with the smart card's non-repudiation key through the WSS4J
 * library, then prints the whole document. The file named in args[0] is parsed, and a WS-Security
 * header with mustUnderstand and a fixed actor is inserted into it. A WSSecSignature is then set
 * up for a direct BinarySecurityToken reference and exclusive canonicalization, and for SHA-256
 * digest and RSA-SHA256 signature when sha256mode is set. The key is chosen by the card's
 * non-repudiation alias through the Crypto returned by makeWssCrypto.
 */
package nl.bellenex.digsig.eh;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import nl.bellenex.digsig.SmartCard;
import nl.bellenex.digsig.WssCommon;
import nl.bellenex.digsig.XmlCommon;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class EHWssLibrarySignature extends WssCommon {
	public static void main(String[] args) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, TransformerFactoryConfigurationError, TransformerException {
		boolean sha256mode = true;
		String filename = args[0];
		Document doc = XmlCommon.getDocument(filename);
		
		Properties p = SmartCard.loadPkcsConfiguration();
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, p);
		
		// Only the alias is checked here. The key itself is looked up later, through crypto,
		// during build.
		if (smartCard.getNonRepudiationCertificateAlias() == null) {
			System.err.println("Smartcard does not contain a non-repudiation certificate, it cannot be used for an electronic signature.");
			System.exit(1);
		}
		Crypto crypto = makeWssCrypto();

		WSSecHeader secHeader = new WSSecHeader();
		secHeader.setMustUnderstand(true);
		secHeader.setActor("http://www.aortarelease.nl/actor/gbx");
		secHeader.insertSecurityHeader(doc);

		WSSecSignature sign = new WSSecSignature();
		// If sha256mode is false, neither algorithm is set and the library defaults apply.
		if (sha256mode) {
			sign.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
			sign.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		}
		sign.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
		sign.setSigCanonicalization("http://www.w3.org/2001/10/xml-exc-c14n#");
		// The alias selects both the key and the certificate. The password is passed as an empty
		// string.
		sign.setUserInfo(smartCard.getNonRepudiationCertificateAlias(), "");
		
		Vector<WSEncryptionPart> references = new Vector<WSEncryptionPart>();
		// The id must equal the wsu:Id of the element to sign in the input file, which is the
		// wssTokenId built in EHStringBasedSignature. "Element" signs the whole element rather
		// than only its content.
		WSEncryptionPart part = new WSEncryptionPart("id_2.16.840.1.113883.2.4.6.1.6005465.12.1_0003000201",
				"Element");
		references.add(part);
		sign.setParts(references);

		// build needs the header already in doc. prependToHeader then places the finished
		// signature at the front of that header.
		sign.build(doc, crypto, secHeader);
		sign.prependToHeader(secHeader);

		XmlCommon.displayXml(doc);
	}

}
