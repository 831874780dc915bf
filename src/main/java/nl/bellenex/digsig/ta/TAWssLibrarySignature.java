/*
 * Reads the XML file named on the command line, adds a WS-Security header that must be understood,
 * and signs one element of it with the smartcard's authentication key, then prints the result. The
 * optional -sha256 flag switches the digest and signature algorithms from SHA-1 to SHA-256. The
 * header must be inserted into the document before the signature is built against it, and the
 * finished signature is then prepended to that same header.
 */
package nl.bellenex.digsig.ta;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

public class TAWssLibrarySignature extends WssCommon {	
	public static void main(String[] args) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, TransformerFactoryConfigurationError, TransformerException {
		boolean sha256mode=false;
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));

		// Check if SHA256 mode is active
		if (arguments.contains("-sha256")) {
			// Removing the flag leaves the filename at index 0 in any order, so "-sha256 msg.xml"
			// and "msg.xml -sha256" both read msg.xml; only the first occurrence is removed.
			arguments.remove("-sha256");
			sha256mode=true;
		}

		// With no filename argument this throws IndexOutOfBoundsException before the smartcard is
		// touched.
		String filename = arguments.get(0);
		Document document = XmlCommon.getDocument(filename);

		// Global stuff
		Properties pkcs11properties = SmartCard.loadPkcsConfiguration();
		// Read the pin code and open the smartcard
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, pkcs11properties);

        // Load parameters for standard TA signing
		Crypto crypto = makeWssCrypto();
        WSSecHeader header = new WSSecHeader();
        header.setMustUnderstand(true);
        header.insertSecurityHeader(document);
        
		WSSecSignature signature = new WSSecSignature();
		if (sha256mode) {
			signature.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");			
			signature.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		}
		else {
			signature.setDigestAlgo("http://www.w3.org/2000/09/xmldsig#sha1");			
			signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		}
		// SignedInfo uses exclusive canonicalization in both modes; only the digest and RSA
		// algorithms depend on the flag.
		signature.setSigCanonicalization("http://www.w3.org/2001/10/xml-exc-c14n#");
        // Reference the certificate by issuer and serial number
        signature.setKeyIdentifierType(WSConstants.ISSUER_SERIAL);
        // Alias of the authentication certificate, with an empty password
        signature.setUserInfo(smartCard.getAuthenticationCertificateAlias(), "");

		// Prepare the signed parts
        Vector<WSEncryptionPart> references = new Vector<WSEncryptionPart>();
		// This Id must equal the wsu:Id attribute of the element to sign in the input file, in the
		// form "token_" plus root OID, "_" and message id.
		WSEncryptionPart part = new WSEncryptionPart("token_2.16.528.1.1007.3.3.1234567.1_0123456789", "Element");
        references.add(part);
        signature.setParts(references);
        
        // Perform the signing
        signature.build(document, crypto, header);
        // build computes the signature; this call places it in the security header.
        signature.prependToHeader(header);

		// Print the message
        XmlCommon.displayXml(document);
	}	
}
