/*
 * Signs one element of an XML file with the card's non-repudiation key through the Java XML
 * Digital Signature API, then transforms the signed document with an XSLT stylesheet and prints
 * it. main parses args[0], reads the key and certificate from the card, and exits with status 1 if
 * either is missing. It then calls createSignature with the same-document URI of the element to
 * sign. createSignature gets SignedInfo from the inherited makeSignedInfo, builds a KeyInfo that
 * carries the certificate inline, and signs the DOM. The stylesheet named in main is applied only
 * after signing has changed doc.
 */
package nl.bellenex.digsig.eh;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nl.bellenex.digsig.SmartCard;
import nl.bellenex.digsig.XmlCommon;
import nl.bellenex.digsig.XmlLibrarySignature;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class EHXmlLibrarySignature extends XmlLibrarySignature {

	public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ParserConfigurationException, SAXException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, TransformerException {
		boolean sha256mode = true;
		String filename = args[0];
		Document doc = XmlCommon.getDocument(filename);
		
		Properties p = SmartCard.loadPkcsConfiguration();
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, p);
		PrivateKey key = smartCard.getNonRepudiationKey();
		X509Certificate certificate = smartCard.getNonRepudiationCertificate();
		
		if (key == null || certificate == null) {
			System.err.println("Smartcard does not contain a non-repudiation certificate, it cannot be used for an electronic signature.");
			System.exit(1);
		}

		// Make sure the dataUri used when signing is equal to the uri for the part you want to sign.
		createSignature(doc, key, certificate, "#id_2.16.840.1.113883.2.4.6.1.6005465.12.1_0003000201", sha256mode);
	    Document wssDoc = XmlCommon.transform(doc, "eh-xmlsignature-to-wss.xsl");
	 	XmlCommon.displayXml(wssDoc);
	}
	
    /**
     * DOMSignContext is given the document element as parent, so sign appends the Signature
     * element as its last child, changing prescriptionDoc in place. nodeId must resolve to an
     * element inside this document, or sign throws.
     */
    protected static void createSignature(Document prescriptionDoc, Key key, X509Certificate certificate, String nodeId, boolean sha256mode) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, TransformerException, IOException {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		SignedInfo signedInfo = makeSignedInfo(fac, nodeId, sha256mode);
		KeyInfo keyInfo = makeKeyInfo(certificate);

		DOMSignContext signContext = new DOMSignContext(key, prescriptionDoc.getDocumentElement());
		XMLSignature signatureFragment = fac.newXMLSignature(signedInfo, keyInfo);
		
		signatureFragment.sign(signContext);
	}

	/**
	 * The KeyInfo holds one X509Data with only the signing certificate, not its chain. This embeds
	 * the certificate directly, unlike EHStringBasedSignature, which refers to it through a
	 * BinarySecurityToken id.
	 */
	protected static KeyInfo makeKeyInfo(X509Certificate certificate) {
		KeyInfoFactory kif = KeyInfoFactory.getInstance();
		X509Data keyInfoData = kif.newX509Data(Collections.singletonList(certificate));

		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(keyInfoData));
		return keyInfo;
	}
    
}
