/*
 * Reads an XML stream into a namespace-aware DOM Document and writes a Document back out as UTF-8
 * through the standard JAXP parser and transformer. Each call builds its own factory, so the two
 * methods share no state.
 */
package cz.drabevex.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class XMLUtils {

	/**
	 * Parses namespace-aware.
	 */
	public static Document load(InputStream in) throws IOException, ParserConfigurationException, SAXException {
		// Namespace awareness has to be set on the factory before the builder is created, because
		// the builder takes its settings from the factory at that moment.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(in);
	}

	/**
	 * Writes the document as UTF-8.
	 */
	public static void write(Document doc, OutputStream out) throws TransformerException {
		// With no stylesheet the transformer copies the tree unchanged, and only the output
		// encoding is set.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}

	private XMLUtils() {}
}
