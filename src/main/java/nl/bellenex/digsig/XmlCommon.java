/*
 * Parses XML files into namespace-aware DOM documents, prints documents, and applies XSLT
 * stylesheets. getDocument turns off external entity resolution while parsing. On runtimes whose
 * version does not start with "1.5", it also attaches the wsu.xsd schema for validation. transform
 * loads its stylesheet through getDocument as well, so the same parser settings apply to it, and
 * writes the result into a fresh empty document.
 */
package nl.bellenex.digsig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Common functions on XML processing
 */
public class XmlCommon {
	/**
	 * The relative path is resolved against the working directory, and the file is read only on
	 * runtimes other than Java 5.
	 */
	private static final String WSU_SCHEMA_FILENAME = "wsu.xsd";

	/** Read the input XML file as a document.
	 *  Set WSS-specific schema localization
	 */
    public static Document getDocument(String fileName) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
    	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // Java 5 version strings start with "1.5", and on those runtimes the schema step is
        // skipped.
        if (!System.getProperty("java.version").startsWith("1.5")) {
            // Make Document Builder Factory using local schemas
            File schemaFile = new File(WSU_SCHEMA_FILENAME);
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = schemaFactory.newSchema(schemaFile);
            documentBuilderFactory.setSchema(schema);
        }

        // Namespace awareness keeps the namespace URIs on the WSS and XML-DSig elements, so later
        // code can look them up by namespace.
        documentBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature and newDocumentBuilder throw ParserConfigurationException if the parser
        // implementation does not support these features.
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document document;
        try (FileInputStream documentFile = new FileInputStream(fileName)) {
            document = documentBuilder.parse(documentFile);
        }

        return document;
    }

    /** Show a XML document with default XML transformer
     */
    public static void displayXml(Document document) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(System.out);
        // A transformer created without a stylesheet performs an identity copy, so the document is
        // written unchanged to standard output.
        transformer.transform(source, result);
    }

    /** Transform the document with a XSL transform (XSLT)
     */
    public static Document transform(Document document, String xsltFile) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, TransformerException {
    	// The stylesheet file is parsed with the same schema and entity settings as input
    	// documents.
    	Document xsltDocument = getDocument(xsltFile); // turn XSLT into DOM

    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
        DOMSource xsltSource = new DOMSource(xsltDocument);
        Transformer transformer = transformerFactory.newTransformer(xsltSource);

        DOMSource documentSource = new DOMSource(document);
        // Used only to create the empty target document for the DOMResult.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document resultDocument = documentBuilder.newDocument();
        DOMResult result = new DOMResult(resultDocument);

        transformer.transform(documentSource, result);
		return resultDocument;
	}
}
