package nl.bellenex.digsig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Very basic WSS message validation.
 */
public class WssValidate extends WssCommon {
    private static final String ACTOR_GBX = "http://www.aortarelease.nl/actor/gbx";
    private static final String ACTOR_ZIM = "http://www.aortarelease.nl/actor/zim";

	public static void main(String[] args) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// args[0] is the path of the SOAP envelope and is required.
		Document envelope = XmlCommon.getDocument(args[0]); // document to process

		Properties pkcs11properties = SmartCard.loadPkcsConfiguration();
        char[] pincode = SmartCard.readPassword();
        // Registers the PKCS#11 provider for the smart card
        new SmartCard(pincode, pkcs11properties);

		WSSecurityEngine secEngine = WSSecurityEngine.getInstance();
		Crypto crypto = makeWssCrypto();

		// Show signatures that (should be) targeted at the next SOAP hop
		System.out.println("Validating signatures targeted at next hop");
		// A null actor selects the security header that carries no actor attribute.
		validateSignatures(envelope, secEngine, crypto, null);

		// Show signatures that (should be) targeted at the LSP
		System.out.println("Validating signatures targeted at LSP");
		validateSignatures(envelope, secEngine, crypto, ACTOR_ZIM);

		// Show signatures that (should be) targeted at the GBZ
		System.out.println("Validating signatures targeted at GBZ");
		validateSignatures(envelope, secEngine, crypto, ACTOR_GBX);
	}

	/** Extract and validate WSS XML Digital Signatures aimed at soapActor.
	 */
	private static void validateSignatures(Document envelope, WSSecurityEngine securityEngine, Crypto crypto, String soapActor) throws WSSecurityException {
		System.out.println(" - SOAP-actor: " + soapActor);
		// The result is null when the envelope has no security header for this actor.
		Vector results = securityEngine.processSecurityHeader(envelope, soapActor, null, crypto);
		if (results == null) {
			System.out.println(" => No such signatures");
			return;
		}

		for(Object o: results) {
			WSSecurityEngineResult result = (WSSecurityEngineResult) o;
			// Only signature results are reported; other header actions are skipped.
			if (((Integer) result.get("action")).intValue() == WSConstants.SIGN) {
				System.out.println(" => " + result.get("principal"));

				displayCertificateInformation(result);
			}
		}
	}

	/** Show certificates that signatures were created with.
	 */
	private static void displayCertificateInformation(WSSecurityEngineResult result) 	{
		Object x509certificate = result.get("x509-certificate");
		if (x509certificate instanceof X509Certificate) {
			// cast it to X509Certificate
			X509Certificate signatureCertificate = (X509Certificate)x509certificate;
			boolean[] keyUsage = signatureCertificate.getKeyUsage();
			// Bit 0 is tested first, so a certificate with both bits is reported as
			// authentication.
			if (keyUsage != null && keyUsage[0]) {
				System.out.println("    Signed with certificate for authentication (digital signature, TA)");
			}
			else if (keyUsage != null && keyUsage[1]) {
				System.out.println("    Signed with certificate for electronic signature (non-repudiation, EH)");
			}
		}
	}
}
