package nl.bellenex.digsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Runs the programs as a user does, against the test card that stubs/make-test-card.sh makes.
 */
class Programs {
    static final String TA_SIGNER = " => SERIALNUMBER=12345678, CN=Dr. C. Voorbeeldarts, O=Test Apotheek, C=NL\n"
            + "    Signed with certificate for authentication (digital signature, TA)\n";
    static final String EH_SIGNER = " => SERIALNUMBER=12345678, CN=Dr. C. Voorbeeldarts, O=Test Apotheek, C=NL\n"
            + "    Signed with certificate for electronic signature (non-repudiation, EH)\n";
    static final String NO_SIGNER = " => No such signatures\n";

    interface Main {
        void main(String[] args) throws Exception;
    }

    /** Run a program with the test card's PIN on standard input and return its standard output
     */
    static String run(Main main, String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("1234\n".getBytes("UTF-8")));
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /** Sign a message with a program and return what WssValidate prints for the result
     */
    static String signAndValidate(Main signer, String... args) throws Exception {
        return run(WssValidate::main, save(run(signer, args)));
    }

    /** Save a message in a file for a program that reads one
     */
    static String save(String message) throws IOException {
        File file = File.createTempFile("message", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), message.getBytes("UTF-8"));
        return file.getPath();
    }

    /** What WssValidate prints, given what it prints per actor
     */
    static String validation(String nextHop, String lsp, String gbz) {
        return "Validating signatures targeted at next hop\n - SOAP-actor: null\n" + nextHop
                + "Validating signatures targeted at LSP\n - SOAP-actor: http://www.aortarelease.nl/actor/zim\n" + lsp
                + "Validating signatures targeted at GBZ\n - SOAP-actor: http://www.aortarelease.nl/actor/gbx\n" + gbz;
    }

    /** A certificate of the test card, as the test card script saved it
     */
    static X509Certificate certificate(String name) throws Exception {
        try (InputStream pem = new FileInputStream("test-card/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
        }
    }
}
