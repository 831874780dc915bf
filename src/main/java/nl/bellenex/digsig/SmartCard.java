/*
 * Opens a PKCS#11 smart card token as a Java key store and picks out two certificate aliases from
 * it. The constructor registers a SunPKCS11 provider configured from the supplied properties, logs
 * in with the PIN, then scans every certificate's key-usage bits to record an authentication alias
 * and a non-repudiation alias. The getters then fetch keys and certificates from the loaded store
 * by those two aliases. The static helpers read the provider configuration file and the PIN, which
 * callers pass into the constructor.
 */
package nl.bellenex.digsig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

/** Provides access to the smart card's PKCS key store.
 */
public class SmartCard {

    public static final String PKCS11_PROVIDER_TYPE = "PKCS11";
    /**
     * Always written as the "name" entry of the provider configuration, overriding any name in the
     * caller's properties.
     */
    static final String PKCS_PROVIDER_INSTANCE_NAME = "PKCS";

    private KeyStore keystore = null;

    /**
     * Both aliases stay null when no certificate on the card has the matching key-usage bit.
     */
    private String authenticationAlias = null;
    private String nonRepudiationAlias = null;

    public SmartCard(char[] userPin, Properties pkcsConfiguration) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        keystore = getKeyStore(userPin, pkcsConfiguration);
    }

    private KeyStore getKeyStore(char[] pincode, Properties pkcsConfiguration) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {

        // Ask for a security provider with configuration information
        loadSecurityProvider(pkcsConfiguration);
        // Resolves to the provider that loadSecurityProvider just inserted at position 1, so the
        // card's store is found ahead of other providers offering the PKCS11 type.
        KeyStore result = KeyStore.getInstance(PKCS11_PROVIDER_TYPE);
        // A PKCS#11 store has no backing stream, so null is passed and the PIN serves as the token
        // login.
        result.load(null, pincode);

        // Now find the authentication and non-repudiation certificates
        Enumeration<String> aliases = result.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (result.getCertificate(alias) instanceof X509Certificate) {
                X509Certificate certificate = (X509Certificate) result.getCertificate(alias);
                // getKeyUsage returns null when the certificate has no key-usage extension; in
                // X.509 order, index 0 is digitalSignature and index 1 is nonRepudiation.
                boolean[] keyUsage = certificate.getKeyUsage();

                // TA certificate
                if (keyUsage != null && keyUsage[0]) {
                    // A certificate with both bits set is recorded under both aliases, and when
                    // several certificates match, the last one enumerated wins.
                    authenticationAlias = alias;
                    System.err.println("Found authentication (TA) certificate = " + alias);
                    System.err.println("Issuer: " + certificate.getIssuerX500Principal());
                    System.err.println("Dec serial#: " + certificate.getSerialNumber().toString(10));
                }

                // EH certificate
                if (keyUsage != null && keyUsage[1]) {
                    nonRepudiationAlias = alias;
                    System.err.println("Found non-repudiation (EH) certificate = " + alias);
                    System.err.println("Issuer: " + certificate.getIssuerX500Principal());
                    System.err.println("Dec serial#: " + certificate.getSerialNumber().toString(10));
                }
            }
        }

        return result;
    }

    private void loadSecurityProvider(Properties pkcsConfiguration) throws IOException {
        Properties prop = new Properties();
        // Copies into a new Properties so that setting the name leaves the caller's configuration
        // unchanged.
        prop.putAll(pkcsConfiguration);
        prop.setProperty("name", PKCS_PROVIDER_INSTANCE_NAME);

        // The "--" prefix makes SunPKCS11 configure treat the rest of the string as inline
        // configuration text rather than a file name; the text also begins with the date comment
        // line that Properties.store writes.
        InputStream providerProperties = propertiesToStream(prop);
        // store writes key=value lines, which configure reads as its configuration.
        Provider pkcsProvider = Security.getProvider("SunPKCS11").configure("--" + new String(providerProperties.readAllBytes()));
        // Position 1 is the highest priority, so the PKCS11 key store lookup finds this provider
        // first.
        Security.insertProviderAt(pkcsProvider, 1);
    }

    private InputStream propertiesToStream(Properties properties) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        properties.store(buffer, null);
        InputStream result = new ByteArrayInputStream(buffer.toByteArray());
        return result;
    }

    public PrivateKey getAuthenticationKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // No key password is passed because the token was unlocked by the PIN at load time; the
        // cast throws ClassCastException if the entry is not a private key.
        Key key = keystore.getKey(authenticationAlias, null);
        return (PrivateKey) key;
    }

    public X509Certificate getAuthenticationCertificate() throws KeyStoreException {
        X509Certificate result = (X509Certificate) keystore.getCertificate(authenticationAlias);
        return result;
    }

    public String getAuthenticationCertificateAlias() {
        return authenticationAlias;
    }

    public PrivateKey getNonRepudiationKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = keystore.getKey(nonRepudiationAlias, null);
        return (PrivateKey) key;
    }

    public X509Certificate getNonRepudiationCertificate() throws KeyStoreException {
        X509Certificate result = (X509Certificate) keystore.getCertificate(nonRepudiationAlias);
        return result;
    }

    public String getNonRepudiationCertificateAlias() {
        return nonRepudiationAlias;
    }

    /** Load configuration information from pkcs.properties
     */
    public static Properties loadPkcsConfiguration() throws FileNotFoundException, IOException  {
        Properties properties = new Properties();
        // The relative name is resolved against the process working directory.
        try (FileInputStream configFile = new FileInputStream("pkcs.properties")) {
            properties.load(configFile);
        }
        return properties;
    }

    /** Read pincode from user
     */
    public static char[] readPassword() throws IOException {
        Reader reader = new InputStreamReader(System.in);
        BufferedReader lineReader = new BufferedReader(reader);
        System.err.print("Please enter your test card's pincode: ");
        String pincode = lineReader.readLine();
        // Closing this reader also closes System.in.
        reader.close();
        // When there is no line left to read, readLine returns null and this call throws
        // NullPointerException.
        return pincode.toCharArray();
    }
}
