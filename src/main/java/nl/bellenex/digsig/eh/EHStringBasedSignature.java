/*
 * Builds the parts of an XML signature over a prescription as plain strings, using the
 * non-repudiation key and certificate read from a smart card. main runs the steps in a fixed
 * order, because each step uses the output of the one before it. It builds the
 * signedDataPrescription token, digests it, wraps the digest in SignedInfo and signs that with the
 * card key. Last it prints the token, SignedInfo, signature value, BinarySecurityToken and
 * KeyInfo. The token's wsu:Id and the SignedInfo reference both use the same wssTokenId, which is
 * what lets the reference resolve to the token. digestToken, createSignedInfo, signSignedInfo and
 * base64encode are inherited, and all three signing steps get the same sha256mode flag, so the
 * digest and the signature use one algorithm setting.
 */
package nl.bellenex.digsig.eh;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.XMLSignature;

import nl.bellenex.digsig.SmartCard;
import nl.bellenex.digsig.StringBasedSignature;

public class EHStringBasedSignature extends StringBasedSignature {
	private static final String EH_NAMESPACE = "http://www.aortarelease.nl/805/";
	/**
	 * The signatureVersion written into the token is the namespace with "emd/1" appended, so
	 * changing EH_NAMESPACE changes the version string as well.
	 */
	private static final String EH_SPECIFICATION_VERSION = EH_NAMESPACE + "emd/1";
	/**
	 * This id is both the wsu:Id of the BinarySecurityToken and, with a leading "#", the URI in
	 * KeyInfo's reference, so the two always match.
	 */
	private static final String CERTIFICATE_REFERENCE = "signing-cert";
	/**
	 * Not used: prescriptionDateFormatted below is a literal string.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public static void main(String[] args)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException,
			InvalidKeyException, SignatureException {
		// The card must hold both a key and a certificate. If either is missing, the process exits
		// with status 1 before anything is built.
		Properties p = SmartCard.loadPkcsConfiguration();
		boolean sha256mode = true;
		char[] pincode = SmartCard.readPassword();
		SmartCard smartCard = new SmartCard(pincode, p);
		PrivateKey key = smartCard.getNonRepudiationKey();
		X509Certificate certificate = smartCard.getNonRepudiationCertificate();
		
		if (key == null || certificate == null) {
			System.err.println("Smartcard does not contain a non-repudiation certificate, it cannot be used for an electronic signature.");
			System.exit(1);
		}

		// The root OID appears twice: as the <root> of the prescription id and inside wssTokenId.
		String rootOID = "2.16.840.1.113883.2.4.6.1.6005465.12.1";

		// Make sure the same messageId is used here as the ws:Id in the signedDataPrescription element.
		UUID uuid = UUID.randomUUID();
		String messageId = uuid.toString();
		// The fixed value replaces the random UUID. This makes wssTokenId equal the part id
		// hard-coded in EHWssLibrarySignature and EHXmlLibrarySignature.
		messageId = "0003000201";
		
		// Example: with the values above this gives
		// "id_2.16.840.1.113883.2.4.6.1.6005465.12.1_0003000201".
		String wssTokenId = "id_" + rootOID + "_" + messageId;

		// This method returns the content for element signedDataPrescription.
		String token = createToken(rootOID, messageId, wssTokenId, certificate);
		System.out.println("SignedData:\n" + token + "\n");

		// Calculate the digest over the canonical form of the token.
		// This should be done by a canonicalization library.
		// Make sure the canonical form is still correct if you decide to change the token.
		String canonicalToken = token;
		// The digest covers every character of the token, so any change in whitespace or attribute
		// order in createToken changes the digest.
		String digestToken = digestToken(canonicalToken, sha256mode);
		// Only the digest goes to stderr. All the other results go to stdout.
		System.err.println("Digested token: " + digestToken);

		// This method returns the content for element SignedInfo which, by default, is a reference to element signedDataPrescription.
		String canonicalizedSignedInfo = createSignedInfo(wssTokenId, digestToken, sha256mode);
		System.out.println("SignedInfo:\n" + canonicalizedSignedInfo + "\n");

		// After signing the string for SignedInfo, we have the content for the value element of SignatureValue
		String signValue = signSignedInfo(key, canonicalizedSignedInfo, sha256mode);
		System.out.println("Signature:\n" + signValue + "\n");

		// The BinarySecurityToken and KeyInfo are built after signing and are not part of the
		// signed data, so changing them leaves the signature value unchanged.
		String bst = createBST(certificate);
		String keyInfo = createKeyInfo(certificate);
		System.out.println("BinarySecurityToken:\n" + bst + "\n");
		System.out.println("KeyInfo:\n" + keyInfo + "\n");
	}

	/**
	 * Create the content for the signedDataPrescription element. Note the canonical form should be used when creating the digest. 
	 */
	private static String createToken(String rootOID,
			String messageId, String wssTokenId, X509Certificate certificate) throws UnsupportedEncodingException {
		
	    String prescriptionDateFormatted = "20100718151043"; //replace with current date
		// The issuer is written in its X500Principal string form, and the serial number in base
		// 10.
		X500Principal certificateIssuer = certificate.getIssuerX500Principal();
		String certificateSerialNumber = certificate.getSerialNumber().toString(10);
		// Index 2 of the split becomes the author's id extension and index 5 the role code. The
		// split must therefore give at least six fields, or an ArrayIndexOutOfBoundsException is
		// thrown.
		String[] subjectAltName = extractUziString(certificate);

		// These are fixed literal values. Only authorUziNumber and authorRolecode come from the
		// certificate.
		String patientName = "A.B. Testpatient";
		String patientGender = "Man";
		String patientBirthdate = "19680816";
		String patientId = "012345672";

		String authorName = "Dr. C. Voorbeeldarts";
		String authorUziNumber = subjectAltName[2];
		String authorAddress = "Teststraat 1, Voorbeelddorp";
		String authorRolecode = subjectAltName[5];
		String authorRolecodeDisplayname = "Apotheekhoudend huisarts";

		String medicationCode = "999999";
		String medicationCodeSystem = "2.16.840.1.113883.2.4.4.7";
		String medicationText = "Propanolol hcl tablet 10mg";
		String medicationRepeatNumber = "2";
		String medicationQuantity = "56";
		String medicationQuantityUnit = "1";
		String medicationQuantityUnitDisplayname = "stuks";
		String usage = "eerst 2 weken lang 2x daags 2 tabletten dan aansluitend " +
						"2 weken lang 2x daags 1 tablet en 4 weken lang 1x daags 1 tablet";

	    // Values are put into the markup as they are, with no XML escaping, so none of them may
	    // contain <, & or quote characters. The ds namespace is declared on X509IssuerSerial
	    // itself.
	    String token = "<signedDataPrescription xmlns=\"" + EH_NAMESPACE + "\" " +
						"xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"" + wssTokenId + "\">" +
							"<signatureMetaData>" +
								"<signatureVersion>" + EH_SPECIFICATION_VERSION + "</signatureVersion>" +
								"<ds:X509IssuerSerial xmlns:ds=\"" + XMLSignature.XMLNS + "\">" +
									"<ds:X509IssuerName>" + certificateIssuer + "</ds:X509IssuerName>" +
									"<ds:X509SerialNumber>" + certificateSerialNumber + "</ds:X509SerialNumber>" +
								"</ds:X509IssuerSerial>" +
							"</signatureMetaData>" +
							"<prescription>" +
								"<id>" +
									"<root>" + rootOID + "</root>" +
									"<extension>" + messageId + "</extension>" +
								"</id>" +
								"<dateTime>" + prescriptionDateFormatted + "</dateTime>" +
								"<patient>" +
									"<id>" +
										"<root>2.16.840.1.113883.2.4.6.3</root>" +
										"<extension>" + patientId + "</extension>" +
									"</id>" +
									"<name>" + patientName + "</name>" +
									"<gender>" + patientGender + "</gender>" +
									"<birthdate>" + patientBirthdate + "</birthdate>" +
								"</patient>" +
								"<author>" +
									"<id>" +
										"<root>2.16.528.1.1007.3.1</root>" +
										"<extension>" + authorUziNumber + "</extension>" +
									"</id>" +
									"<rolcode>" + 
										"<codeSystem>2.16.840.1.113883.2.4.15.111</codeSystem>" +
										"<code>" + authorRolecode + "</code>" +
										"<displayName>" + authorRolecodeDisplayname + "</displayName>" +
									"</rolcode>" +
									"<name>" + authorName + "</name>" +
									"<address>" + authorAddress + "</address>" +
								"</author>" +
								"<medication>" +
									"<codeSystem>" + medicationCodeSystem + "</codeSystem>" +
									"<code>" + medicationCode + "</code>" +
									"<displayName>" + medicationText + "</displayName>" +
								"</medication>" +
								"<quantity>" +
									"<iter>" + medicationRepeatNumber + "</iter>" +
									"<value>" + medicationQuantity + "</value>" + 
									"<unit>" +
										"<code>" + medicationQuantityUnit + "</code>" +
										"<displayName>" + medicationQuantityUnitDisplayname + "</displayName>" +
									"</unit>" +
								"</quantity>" +
								"<usage>" + usage + "</usage>" +
							"</prescription>" +
						"</signedDataPrescription>";
	    return token;
	}

	/**
	 * Returns the decoded SubjectAlternativeName text split on '-'. getExtensionValue returns null
	 * when the extension is absent, which makes the String constructor throw a
	 * NullPointerException. A value shorter than 14 bytes gives a negative length, which makes the
	 * constructor throw an index exception.
	 */
	private static String[] extractUziString(X509Certificate certificate)
			throws UnsupportedEncodingException {
		// 2.5.29.17 is the SubjectAlternativeName extension.
		byte[] subjectAlternativeNameBytes = certificate.getExtensionValue("2.5.29.17");
		// 14 is the magic number here. From here onwards, it is a UTF-8 String with 2-byte length at the beginning and an ASN separator at the end.
		String subjectAlternativeName = new String(subjectAlternativeNameBytes, 14, subjectAlternativeNameBytes.length - 14, "UTF-8");
		String[] subjectAltName = subjectAlternativeName.split("-");
		return subjectAltName;
	}

	/**
	 * Wraps the Base64 form of the certificate's DER encoding. The wss and wsu prefixes are not
	 * declared in this string, so it must be placed inside an element that declares them.
	 */
	private static String createBST(X509Certificate certificate) throws CertificateEncodingException {
		String result = "<wss:BinarySecurityToken " + "wsu:Id=\"" + CERTIFICATE_REFERENCE + "\" " +
		"ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3\" " +
		"EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
			base64encode(certificate.getEncoded()) + "</wss:BinarySecurityToken>";
		return result;
	}

	/**
	 * KeyInfo refers to the certificate only by the id "#signing-cert", so it resolves only when
	 * the token from createBST is present.
	 */
	protected static String createKeyInfo(X509Certificate certificate) {
		String keyInfo = "<KeyInfo>" + "<wss:SecurityTokenReference>" + 
		"<wss:Reference URI=\"#" + CERTIFICATE_REFERENCE + "\" " +
		"ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3\" />" +
		"</wss:SecurityTokenReference>" +
		"</KeyInfo>";
		return keyInfo;
	}
}
