package nl.bellenex.digsig;

import java.util.Properties;

import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.components.crypto.Merlin;

/**
 * Base class for the WSS4J programs
 */
public abstract class WssCommon {

    /** Create a WSS4J Crypto on the smart card's key store.
     *  The SmartCard must be opened first: it registers the provider and logs in to the card.
     */
    protected static Crypto makeWssCrypto() {
        Properties properties = new Properties();
        // No file is read for a PKCS#11 key store; the provider is the one SmartCard registered.
        properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", SmartCard.PKCS11_PROVIDER_TYPE);
        properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.provider", "SunPKCS11-" + SmartCard.PKCS_PROVIDER_INSTANCE_NAME);
        return CryptoFactory.getInstance(Merlin.class.getName(), properties);
    }
}
