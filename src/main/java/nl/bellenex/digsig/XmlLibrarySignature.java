/*
 * Builds javax.xml.crypto SignedInfo and Reference objects for a signature over one element
 * identified by ID. makeSignedInfo calls makeReferenceById and wraps the result with exclusive
 * canonicalization and an RSA signature method, using SHA-256 or SHA-1 throughout according to
 * sha256mode. A static block registers the reference XML-DSig provider on Java 5 before subclasses
 * use the factory. showCanonicalizedForm prints the canonicalized bytes of a SignedInfo.
 */
package nl.bellenex.digsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.jcp.xml.dsig.internal.dom.XMLDSigRI;

/**
 * Base class to work with Oracle's signature library
 */
public abstract class XmlLibrarySignature {
    static
    {
        // Later runtimes include an XML-DSig provider, so registration happens only on Java 5.
        if (System.getProperty("java.version").startsWith("1.5"))
        {
            // On Java 5 the XML Digital Signature provider is added explicitly
            Security.addProvider(new XMLDSigRI());
        }
    }

    /** Show the canonicalized form of the signed info tag
     */
    protected static void showCanonicalizedForm(SignedInfo signedInfo) throws IOException {
        InputStream canonicalizedData = signedInfo.getCanonicalizedData();
        // The buffer is sized from available() and filled with a single read call; the bytes are
        // printed in the platform default charset.
        int byteCount = canonicalizedData.available();
        byte[] bytes = new byte[byteCount];
        canonicalizedData.read(bytes);

        System.err.println(new String(bytes));
    }

    /** Create signedInfo token
     */
    protected static SignedInfo makeSignedInfo(XMLSignatureFactory signatureFactory, String nodeId, boolean sha256mode) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException  {
        Reference reference = makeReferenceById(signatureFactory, nodeId, sha256mode);

        String signatureAlgorithm = null;
        if (sha256mode) {
            signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
        else {
            signatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        }
        // A null parameter spec means exclusive canonicalization with no inclusive namespace
        // prefixes.
        CanonicalizationMethod canonicalizationMethod = signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null);
        SignatureMethod signatureMethod = signatureFactory.newSignatureMethod(signatureAlgorithm, null);
        // The SignedInfo holds exactly one reference.
        SignedInfo signedInfo = signatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(reference));

        return signedInfo;
    }

    /** Create a Reference to a node (by ID)
     */
    protected static Reference makeReferenceById(XMLSignatureFactory signatureFactory, String nodeId, boolean sha256mode) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        String digestAlgorithm = null;
        if (sha256mode) {
            digestAlgorithm = DigestMethod.SHA256;
        }
        else {
            digestAlgorithm = DigestMethod.SHA1;
        }
        DigestMethod signatureDigest = signatureFactory.newDigestMethod(digestAlgorithm, null);
        Transform transformMethod = signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        // nodeId is used as the Reference URI exactly as given, so a same-document reference needs
        // a leading "#". The two nulls leave out the Reference Type and Id attributes.
        Reference reference = signatureFactory.newReference(nodeId, signatureDigest, Collections.singletonList(transformMethod), null, null);

        return reference;
    }
}
