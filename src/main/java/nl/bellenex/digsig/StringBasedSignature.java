/*
 * Builds the pieces of an XML Digital Signature for a WSS token by hand, working on strings
 * instead of a DOM. A caller digests an already canonicalized token with digestToken, embeds that
 * digest in the fixed SignedInfo text from createSignedInfo, and signs that exact text with
 * signSignedInfo. The sha256mode flag picks SHA-256 or SHA-1 in each step and must have the same
 * value across all three. All Base64 output goes through one shared MIME encoder.
 */
package nl.bellenex.digsig;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import java.util.Base64;

/** Helper class for signing WSS tokens as a string
 */
public abstract class StringBasedSignature
{
    private static final String SIGNING_ALGORITHM_SHA1 = "SHA1withRSA";
    private static final String DIGEST_ALGORTIHM_SHA1 = "SHA1";
    private static final String SIGNING_ALGORITHM_SHA256 = "SHA256withRSA";
    private static final String DIGEST_ALGORTIHM_SHA256 = "SHA-256";
    private static final String UTF8_ENCODING = "UTF-8";

    protected final static String WSU_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    protected final static String XML_DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * MIME encoding breaks the output every 76 characters with a bare newline and adds none at the
     * end. A 20- or 32-byte digest (28 or 44 characters) stays on one line, while a 256-byte RSA
     * signature gives 344 characters, split as 76+76+76+76+40.
     */
    private static final Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});

    /** Take a canonicalized token and calculate its digest
     */
    protected static String digestToken(String canonicalToken, boolean sha256mode) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // UTF-8 is the encoding canonical XML is defined in, so this digest matches the one a
        // verifier computes over the canonicalized token.
        byte[] tokenBytes = canonicalToken.getBytes(UTF8_ENCODING);
        String digestAlgortihm;
        if (sha256mode) {
            digestAlgortihm = DIGEST_ALGORTIHM_SHA256;
        }
        else {
            digestAlgortihm = DIGEST_ALGORTIHM_SHA1;
        }

        MessageDigest digester = MessageDigest.getInstance(digestAlgortihm);
        byte[] digest = digester.digest(tokenBytes);
        String encodedDigest = encoder.encodeToString(digest);

        return encodedDigest;
    }

    /** Create the SignedInfo tag.
     */
    protected static String createSignedInfo(String wssTokenId, String encodedDigest, boolean sha256mode) {
        String digestURI;
        String signatureURI;
        if (sha256mode) {
            digestURI = "http://www.w3.org/2001/04/xmlenc#sha256";
            signatureURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
        else {
            digestURI = "http://www.w3.org/2000/09/xmldsig#sha1";
            signatureURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        }

        // Written directly in exclusive-canonical form, with no whitespace between tags and with
        // empty elements as start/end pairs instead of self-closing tags. These exact bytes are
        // signed, and a verifier recomputes them by canonicalizing the SignedInfo element, so any
        // difference in characters makes verification fail.
        String canonicalizedSignedInfo =
            "<SignedInfo xmlns=\"" + XML_DSIG_NAMESPACE + "\">" +
                "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\">" +
                "</CanonicalizationMethod>" +
                "<SignatureMethod Algorithm=\"" + signatureURI + "\">" +
                "</SignatureMethod>" +
                "<Reference URI=\"#" + wssTokenId + "\">" +
                    "<Transforms>" +
                    "<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\">" +
                    "</Transform>" +
                    "</Transforms>" +
                    "<DigestMethod Algorithm=\"" + digestURI + "\">" +
                    "</DigestMethod>" +
                    "<DigestValue>" + encodedDigest + "</DigestValue>" +
                "</Reference>" +
            "</SignedInfo>";

        return canonicalizedSignedInfo;
    }

    /** Sign the (canonicalized) SignedInfo token
     */
    protected static String signSignedInfo(PrivateKey key, String canonicalizedSignedInfo, boolean sha256mode) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Must receive the string from createSignedInfo unchanged, since the signature covers
        // exactly these bytes.
        byte[] signedInfoBytes = canonicalizedSignedInfo.getBytes(UTF8_ENCODING);

        String signingAlgorithm;
        if (sha256mode) {
            signingAlgorithm = SIGNING_ALGORITHM_SHA256;
        }
        else {
            signingAlgorithm = SIGNING_ALGORITHM_SHA1;
        }

        // No provider is named, so the choice is deferred to initSign, which picks a provider that
        // accepts the given key, such as the PKCS#11 provider for a key held on the card.
        Signature signer = Signature.getInstance(signingAlgorithm);
        signer.initSign(key);
        signer.update(signedInfoBytes);
        byte[] signature = signer.sign();
        String encodedSignature = encoder.encodeToString(signature);

        return encodedSignature;
    }

    protected static String base64encode(byte[] bytes) {
        return encoder.encodeToString(bytes);
    }
}
