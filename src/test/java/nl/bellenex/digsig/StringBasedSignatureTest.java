/*
 * Runs the string-based TA and EH signing programs against the test card through Programs.run and
 * checks their printed output independently of the programs. Each printed SignedData token is
 * hashed and compared with the DigestValue in the printed SignedInfo. The printed Signature is
 * then verified over that SignedInfo with the public key from the card's saved certificate. The
 * output is cut into sections by title, so the checks depend on each title being printed on its
 * own line and each section ending with a blank line. A further test opens the card directly to
 * check which aliases it picks.
 */
package nl.bellenex.digsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bellenex.digsig.eh.EHStringBasedSignature;
import nl.bellenex.digsig.ta.TAStringBasedSignature;

import org.junit.Test;

public class StringBasedSignatureTest {

    @Test
    public void taSignatureVerifiesWithTheAuthenticationCertificate() throws Exception {
        String output = Programs.run(TAStringBasedSignature::main);
        // Passing false selects SHA-1 for both the digest and the signature check, matching the
        // algorithm URIs asserted below.
        String signedInfo = verify(output, Programs.certificate("authentication"), false);
        assertTrue(signedInfo.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\">"));
        assertTrue(signedInfo.contains("<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\">"));
        // The KeyInfo section must reference the signing certificate by serial number 1001.
        assertTrue(section(output, "KeyInfo").contains("<ds:X509SerialNumber>1001</ds:X509SerialNumber>"));
    }

    @Test
    public void taSha256SwitchesBothAlgorithms() throws Exception {
        String output = Programs.run(TAStringBasedSignature::main, "-sha256");
        // Passing true makes both checks use SHA-256, so this fails unless the option switched the
        // digest as well as the signature algorithm.
        String signedInfo = verify(output, Programs.certificate("authentication"), true);
        assertTrue(signedInfo.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\">"));
        assertTrue(signedInfo.contains("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\">"));
    }

    @Test
    public void ehTokenCarriesTheUziNumberAndRoleCodeAndVerifies() throws Exception {
        String output = Programs.run(EHStringBasedSignature::main);
        // The EH output is checked with SHA-256 even though no option is given.
        verify(output, Programs.certificate("non-repudiation"), true);
        String token = section(output, "SignedData");
        // The author id pairs the root with the number 12345678, the same SERIALNUMBER as in the
        // test certificate's subject.
        assertTrue(token.contains("<author><id><root>2.16.528.1.1007.3.1</root><extension>12345678</extension></id>"));
        assertTrue(token.contains("<code>01.015</code>"));
        assertTrue(section(output, "BinarySecurityToken").contains("wsu:Id=\"signing-cert\""));
    }

    @Test
    public void aCertificateWithoutKeyUsageIsPassedOver() throws Exception {
        // The test card also holds the certificate "no-key-usage", which has no key usage extension
        SmartCard card = new SmartCard("1234".toCharArray(), SmartCard.loadPkcsConfiguration());
        // Both aliases must still resolve to the certificates that have key usage, so the extra
        // certificate is skipped rather than chosen or causing an error.
        assertEquals("authentication", card.getAuthenticationCertificateAlias());
        assertEquals("non-repudiation", card.getNonRepudiationCertificateAlias());
    }

    /** Check the printed digest against the printed token and the printed signature against the
     *  printed SignedInfo; returns the SignedInfo
     */
    private static String verify(String output, X509Certificate certificate, boolean sha256) throws Exception {
        // The digest covers exactly the text between the title line and the blank line, so any
        // change in how the token is printed breaks this check.
        String token = section(output, "SignedData");
        String signedInfo = section(output, "SignedInfo");
        byte[] digest = MessageDigest.getInstance(sha256 ? "SHA-256" : "SHA1").digest(token.getBytes("UTF-8"));
        assertTrue(signedInfo.contains("<DigestValue>" + Base64.getEncoder().encodeToString(digest) + "</DigestValue>"));

        Signature verifier = Signature.getInstance(sha256 ? "SHA256withRSA" : "SHA1withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(signedInfo.getBytes("UTF-8"));
        // The MIME decoder accepts line breaks inside the printed Base64 signature.
        assertTrue(verifier.verify(Base64.getMimeDecoder().decode(section(output, "Signature"))));
        return signedInfo;
    }

    private static String section(String output, String title) {
        // (?s) lets the lazy group span lines, and ^ without MULTILINE matches only the start of
        // the output, so otherwise a title must follow a newline. The colon is optional. For
        // example, "SignedInfo:\n<SignedInfo>...</SignedInfo>\n\n" yields the SignedInfo element,
        // and a section can never contain a blank line.
        Matcher matcher = Pattern.compile("(?s)(?:^|\n)" + title + ":?\n(.*?)\n\n").matcher(output);
        // A missing section fails with its title named, instead of group throwing
        // IllegalStateException.
        assertTrue(title + " printed", matcher.find());
        return matcher.group(1);
    }
}
