package nl.bellenex.digsig.ta;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import nl.bellenex.digsig.SmartCard;
import nl.bellenex.digsig.StringBasedSignature;

/**
 * This class performs a signature based on strings, very loosely following the TA documentation.
 * Not actually using any library, just filling in strings and estimating a XML canonicalization algorithm.
 * NOTE: This class is NOT usable for production! It is meant as educational material to create a signature.
 */
public class TAStringBasedSignature extends StringBasedSignature {
	/////  Namespaces  
	/**
	 * The 805 namespace name
	 */
	private static final String TA_NAMESPACE = "http://www.aortarelease.nl/805/";
	/**
	 * Time formatting - standard
	 */
	private static final DateFormat DATE_FORMAT;
	static {
		// The pattern gives 14 digits, for example 20050128173600, the same layout as the
		// notBefore value in createToken. SimpleDateFormat is not thread-safe, so this shared
		// instance must only be used from one thread.
		DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
		// UTC keeps formatted times the same whatever the host's default time zone is.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The main application to test this functionality
	 */
	public static void main(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
		boolean sha256mode=false;
		List<String> arguments = Arrays.asList(args);
		// Only the exact argument "-sha256" switches modes. Any other argument is ignored.
		if (arguments.contains("-sha256")) {
			sha256mode = true;
		}
		
		// Get smartcard information and read its keys
		Properties properties = SmartCard.loadPkcsConfiguration();
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, properties);
		PrivateKey key = smartCard.getAuthenticationKey();
		X509Certificate certificate = smartCard.getAuthenticationCertificate();
		
		// TA information
		String trigger = "QURX_TE990011NL";
		String patientId = "012345672";
		
		// Create a simple method for creating a message id for the message
		String rootOID = "2.16.528.1.1007.3.3.1234567.1";
		UUID uuid = UUID.randomUUID();
		String messageId = uuid.toString();
		messageId = "0123456789"; // Fixed message id
		// Gives "token_2.16.528.1.1007.3.3.1234567.1_0123456789". TAWssLibrarySignature and
		// TAXmlLibrarySignature hard-code this same id, so changing rootOID or messageId breaks
		// their references.
		String wssTokenId = "token_" + rootOID + "_" + messageId;
		
		// Create the token
		String token = createToken(rootOID, messageId, trigger, patientId, wssTokenId);
		System.out.println("SignedData\n" + token + "\n");
		
		// Mimic XML canonicalization - the token is used unchanged
		String canonicalToken = token;

		// Create the digested token
		String encodedDigest = digestToken(canonicalToken, sha256mode);
		// This goes to stderr, so redirecting stdout captures only the token, SignedInfo,
		// signature and KeyInfo.
		System.err.println("Digested token: " + encodedDigest);
		
		// The same sha256mode must reach digestToken, createSignedInfo and signSignedInfo.
		// Otherwise the declared algorithms no longer match the computed values.
		String canonicalizedSignedInfo = createSignedInfo(wssTokenId, encodedDigest, sha256mode);
		System.out.println("SignedInfo\n" + canonicalizedSignedInfo + "\n");
		
		// Sign the SignedInfo
		String encodedSignature = signSignedInfo(key, canonicalizedSignedInfo, sha256mode);
		System.out.println("Signature:\n" + encodedSignature + "\n");
		
		// Create the KeyInfo node
		String keyInfo = createKeyInfo(certificate);
		System.out.println("KeyInfo:\n" + keyInfo + "\n");
	}

	/**
	 * Create an example token.
	 */
	private static String createToken(String rootOID, String messageId, String trigger, String patientId, String wssTokenId) {
		// With fixed times the token, and so its digest, is identical on every run. The window
		// runs from 17:36:00 to 17:40:59.
		String validFromFormatted = "20050128173600";
		String validUntilFormatted = "20050128174059";
		
		// The digest is taken over this exact string with no real canonicalization. Any change to
		// whitespace, attribute order or namespace declarations changes the digest. The wsu:Id
		// must equal the id that createSignedInfo references.
		String token = new StringBuilder()
				.append("<signedData xmlns=\"").append(TA_NAMESPACE).append("\" " +
						"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"").append(wssTokenId).append("\">")
				.append("<authenticationData>")
				.append("<messageId>")
				.append("<root>").append(rootOID).append("</root>")
				.append("<extension>").append(messageId).append("</extension>")				
				.append("</messageId>")
				.append("<notBefore>").append(validFromFormatted).append("</notBefore>")
				.append("<notAfter>").append(validUntilFormatted).append("</notAfter>")
				.append("<addressedParty>")
				.append("<root>").append("2.16.840.1.113883.2.4.6.6").append("</root>")
				.append("<extension>").append("1").append("</extension>")
				.append("</addressedParty>")
				.append("</authenticationData>")
				.append("<coSignedData>")
				.append("<triggerEventId>").append(trigger).append("</triggerEventId>")
				.append("<patientId>")
				.append("<root>").append("2.16.840.1.113883.2.4.6.3").append("</root>")
				.append("<extension>").append(patientId).append("</extension>")
				.append("</patientId>")
				.append("</coSignedData>")
				.append("</signedData>")
				.toString();
		return token;
	}
	
	/**
	 * Create a KeyInfo node for a smartcard certificate.
	 * NOTE! This method is not complete. It only supports a small subset of KeyInfo types.
	 */
	private static String createKeyInfo(X509Certificate certificate) {
		X500Principal certificateIssuer = certificate.getIssuerX500Principal();
		// XML-DSig writes X509SerialNumber as a decimal integer.
		String certificateSerialNumber = certificate.getSerialNumber().toString(10); // Radix 10
		
		// Only ds is declared in this fragment, so the wss prefix must be declared by an enclosing
		// element.
		String result = new StringBuilder()
				// Without Exclusive XML Canonicalization and WSS wrapping
				.append("<KeyInfo><wss:SecurityTokenReference><ds:X509Data xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509IssuerSerial>")
				.append("<ds:X509IssuerName>").append(certificateIssuer).append("</ds:X509IssuerName>")
				.append("<ds:X509SerialNumber>").append(certificateSerialNumber).append("</ds:X509SerialNumber>")
				.append("</ds:X509IssuerSerial>")
				.append("</ds:X509Data>")
				.append("</wss:SecurityTokenReference>")
				.append("</KeyInfo>")
				.toString();
		return result;
	}
}
