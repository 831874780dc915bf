/*
 * Signs the example messages with the WSS4J-based TA and EH programs and compares what WssValidate
 * prints per actor. TA signatures must be found only for the next hop, and EH signatures only for
 * the GBZ. The tests also check that -sha256 changes the signature algorithm without changing the
 * validation output, and that altering a signed element makes WssValidate throw.
 */
package nl.bellenex.digsig;

import static nl.bellenex.digsig.Programs.EH_SIGNER;
import static nl.bellenex.digsig.Programs.NO_SIGNER;
import static nl.bellenex.digsig.Programs.TA_SIGNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import nl.bellenex.digsig.eh.EHWssLibrarySignature;
import nl.bellenex.digsig.ta.TAWssLibrarySignature;

import org.apache.ws.security.WSSecurityException;
import org.junit.Test;

public class WssLibrarySignatureTest {

    @Test
    public void taSignaturePassesValidationForTheNextHop() throws Exception {
        String expected = Programs.validation(TA_SIGNER, NO_SIGNER, NO_SIGNER);
        // signAndValidate saves the signed output to a temporary file and passes its path to
        // WssValidate.
        assertEquals(expected, Programs.signAndValidate(TAWssLibrarySignature::main, "examples/ta-message.xml"));

        // This runs separately so the signed text can be checked for the SHA-256 algorithm before
        // validating.
        String signed = Programs.run(TAWssLibrarySignature::main, "-sha256", "examples/ta-message.xml");
        assertTrue(signed.contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""));
        assertEquals(expected, Programs.run(WssValidate::main, Programs.save(signed)));
    }

    @Test
    public void ehSignaturePassesValidationForTheGbz() throws Exception {
        assertEquals(Programs.validation(NO_SIGNER, NO_SIGNER, EH_SIGNER),
                Programs.signAndValidate(EHWssLibrarySignature::main, "examples/eh-message.xml"));
    }

    @Test
    public void changedSignedElementIsRefused() throws Exception {
        String signed = Programs.run(TAWssLibrarySignature::main, "examples/ta-message.xml");
        // assertNotEquals proves the replacement took place, so a changed example file shows up
        // here rather than as a missing exception.
        String changed = signed.replace("<extension>012345672</extension>", "<extension>012345673</extension>");
        assertNotEquals(signed, changed);
        String file = Programs.save(changed);
        // The mismatch surfaces as a WSSecurityException thrown out of main, not as printed
        // output.
        assertThrows(WSSecurityException.class, () -> Programs.run(WssValidate::main, file));
    }
}
