package nl.bellenex.digsig.ta;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nl.bellenex.digsig.SmartCard;
import nl.bellenex.digsig.XmlCommon;
import nl.bellenex.digsig.XmlLibrarySignature;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Signs the element with id token_2.16.528.1.1007.3.3.1234567.1_0123456789 using the JSR 105 XML
 * signature API, then reshapes the result with a stylesheet.
 */
public class TAXmlLibrarySignature extends XmlLibrarySignature {
	public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ParserConfigurationException, SAXException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, TransformerException {
		boolean sha256mode=false;
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));

		// Check if SHA256 mode is active
		if (arguments.contains("-sha256")) {
			arguments.remove("-sha256");
			sha256mode=true;
		}

		// The first argument left after removing "-sha256" is the input file. With none, this
		// throws IndexOutOfBoundsException.
		String filename = arguments.get(0);
		Document document = XmlCommon.getDocument(filename);

		// Read from smartcard
		Properties properties = SmartCard.loadPkcsConfiguration();
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, properties);
		PrivateKey key = smartCard.getAuthenticationKey();
		X509Certificate certificate = smartCard.getAuthenticationCertificate();

		// ReferenceUri is hierbij "#token_<OID>_<MessageId>"		
		createSignature(document, key, certificate, "#token_2.16.528.1.1007.3.3.1234567.1_0123456789", sha256mode);
		// The transform runs after signing. Changes it makes to the signed element are not covered
		// by the digest computed earlier.
		Document wssDocument = XmlCommon.transform(document, "ta-xmlsignature-to-wss.xsl");
        XmlCommon.displayXml(wssDocument);
	}
	
	/**
	 * Create a signature for the specified document and the signer properties
	 * @param nodeId Reference to the SignedData node
	 * @param sha256mode If <code>true</code>, use SHA256 to calculate the digest; if <code>false</code>, use SHA-1
	 */
	protected static void createSignature(Document document, Key key, X509Certificate certificate, String nodeId, boolean sha256mode) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException, XMLSignatureException, TransformerException, IOException {
        // Create a DOM XMLSignatureFactory that will be used to generate the XMLSignature 
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        
        SignedInfo signedInfo = makeSignedInfo(signatureFactory, nodeId, sha256mode);        
        KeyInfo keyInfo = makeKeyInfo(certificate);

        // Create a DOMSignContext and specify the RSA PrivateKey and location of the resulting XMLSignature's parent element
        DOMSignContext signContext = new DOMSignContext(key, document.getDocumentElement());

        // Create the XMLSignature (but don't sign it yet)
        XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);
                
        // Sign the document
        signature.sign(signContext);		
	}

    /**
     * Builds a KeyInfo holding only X509IssuerSerial, so no certificate bytes are embedded. A
     * verifier must already hold the certificate to match issuer and serial.
     */
    protected static KeyInfo makeKeyInfo(X509Certificate certificate) {
        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance();
        X500Principal issuerX500Principal = certificate.getIssuerX500Principal();
        BigInteger serialNumber = certificate.getSerialNumber();
        // The issuer string comes from X500Principal.toString(). A verifier comparing it must
        // treat it as the same distinguished name.
        X509IssuerSerial issuerSerial = keyInfoFactory.newX509IssuerSerial(issuerX500Principal.toString(), serialNumber);
        X509Data keyInfoData = keyInfoFactory.newX509Data(Collections.singletonList(issuerSerial));
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoData));
        return keyInfo;
    }
}
