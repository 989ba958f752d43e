/*
 * Entry point for reading a DOM tree: wraps the root element as an XMLElement with no parent.
 * parse either wraps any root, or first checks the root's local name and throws XMLParserException
 * when it differs.
 */
package cz.drabevex.xml;

import java.util.Objects;

import org.w3c.dom.Element;

public class XMLParser extends XMLElement {

	public XMLParser(Element root) {
		super(null, root);
	}

	public static XMLParser parse(Element root) {
		return new XMLParser(root);
	}
	
	public static XMLParser parse(Element root, String namespaceURI, String localName) throws XMLParserException {
		// If the root has no local name, the comparison is false and the method throws.
		if(localName.equals(root.getLocalName())) {
			if(log.isDebugEnabled()) {
				if(!Objects.equals(root.getNamespaceURI(), namespaceURI)) {
					throw new XMLParserException("Found " + localName + " with unexpected XML namespace '" + root.getNamespaceURI() + "' - was expecting '" + namespaceURI + "'!");
				} else {
					log.debug("found " + localName + " document root");
				}
			}
			return new XMLParser(root);
		}
		throw new XMLParserException("No " + localName + " document root found!");
	}
	
}
