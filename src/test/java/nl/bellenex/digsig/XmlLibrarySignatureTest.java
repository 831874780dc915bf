/*
 * Checks that the TA and EH programs built on the XML signature library produce signatures that
 * WssValidate accepts. The per-actor output must be the same as for the WSS4J programs: TA for the
 * next hop and EH for the GBZ.
 */
package nl.bellenex.digsig;

import static nl.bellenex.digsig.Programs.EH_SIGNER;
import static nl.bellenex.digsig.Programs.NO_SIGNER;
import static nl.bellenex.digsig.Programs.TA_SIGNER;
import static org.junit.Assert.assertEquals;

import nl.bellenex.digsig.eh.EHXmlLibrarySignature;
import nl.bellenex.digsig.ta.TAXmlLibrarySignature;

import org.junit.Test;

public class XmlLibrarySignatureTest {

    @Test
    public void taSignatureInWssLayoutPassesValidationForTheNextHop() throws Exception {
        String expected = Programs.validation(TA_SIGNER, NO_SIGNER, NO_SIGNER);
        assertEquals(expected, Programs.signAndValidate(TAXmlLibrarySignature::main, "examples/ta-message.xml"));
        // The expected text is reused because the printed lines name the signer and key usage, not
        // the algorithm.
        assertEquals(expected, Programs.signAndValidate(TAXmlLibrarySignature::main, "-sha256", "examples/ta-message.xml"));
    }

    @Test
    public void ehSignatureInWssLayoutPassesValidationForTheGbz() throws Exception {
        assertEquals(Programs.validation(NO_SIGNER, NO_SIGNER, EH_SIGNER),
                Programs.signAndValidate(EHXmlLibrarySignature::main, "examples/eh-message.xml"));
    }
}
