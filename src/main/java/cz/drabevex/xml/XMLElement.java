/*
 * Wraps a DOM element and its parent wrapper to look up nested elements, attributes, text and
 * timestamps. Lookups take a namespace and a local name, and the namespace defaults to this
 * element's own. A wrong match count or a missing element raises XMLParserException. Each result
 * is a new wrapper pointing back to this one.
 */
package cz.drabevex.xml;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Easier XML parsing
 */
public class XMLElement {

	protected static final Logger log = LoggerFactory.getLogger(XMLElement.class);
	protected XMLElement parent; 
	protected Element el;
	
	public Element element() {return el;}
	
	public XMLElement(XMLElement parent, Element el) {
		this.parent = parent;
		this.el = el;
	}
	
	public boolean hasChild(String namespaceURI, String localName) {
		// getElementsByTagNameNS searches all descendants, not just direct children, so a deeper
		// match also counts.
		return el.getElementsByTagNameNS(namespaceURI, localName).item(0) != null;
	}
	
	public boolean hasChild(String localName) {
		return hasChild(el.getNamespaceURI(), localName);
	}

	public XMLElement child(String namespaceURI, String localName) throws XMLParserException {
		NodeList nodes = el.getElementsByTagNameNS(namespaceURI, localName);
		// Zero or several matches both fail; for example, two nested elements with the same name
		// are rejected rather than picking one.
		if(nodes.getLength() != 1) throw new XMLParserException("Expected 1 child element " + localName + " with namespace " + namespaceURI + " got " + nodes.getLength());
		Element childEl = (Element) nodes.item(0);
		return new XMLElement(this, childEl);
	}
	
	/**
	 * Returns the first element node among children
	 */
	public XMLElement child(String namespaceURI, String localName, String altName) throws XMLParserException {
		return child(namespaceURI, localName, altName, null);
	}

	/**
	 * Returns the first element node among children
	 */
	public XMLElement child(String namespaceURI, String localName, String altName, String altName2) throws XMLParserException {
		Element childEl = (Element) el.getElementsByTagNameNS(namespaceURI, localName).item(0);
		
		if(childEl == null) {
			//SAML requests / responses might be sent without the right namespace - just trying to find it anyway
			if(log.isDebugEnabled()) log.debug(localName + " with namespace '" + namespaceURI  + "' not found in saml:AuthnRequest -> trying to find it without the correct namespace");
			// getElementsByTagName compares the full node name, including any prefix, so altName
			// must be given as written in the document.
			childEl = (Element) el.getElementsByTagName(altName).item(0);
		}
		if(childEl == null && altName2 != null) {
			childEl = (Element) el.getElementsByTagName(altName2).item(0);
		}
		if(childEl == null) throw new XMLParserException(localName + " tag (with Service Provider Entity ID value) was not found!");
		return new XMLElement(this, childEl);
	}

	public XMLElement child(String localName) throws XMLParserException {
		return child(el.getNamespaceURI(), localName);
	}
	
	public String attribute(String name) {
		return el.getAttribute(name);
	}
	
	public String text() {
		return el.getTextContent();
	}

	
	
	public void eachChild(String localName, XMLElementConsumer consumer) throws XMLParserException {
		eachChild(el.getNamespaceURI(), localName, consumer);
	}
	
	public void eachChild(String namespaceURI, String localName, XMLElementConsumer consumer) throws XMLParserException {
		NodeList nodes = el.getElementsByTagNameNS(namespaceURI, localName);
		
		for(int i=0;i<nodes.getLength();i++) {
			Element childEl = (Element) nodes.item(i);
			// Visits matches in document order; an exception from the consumer ends the loop and
			// propagates.
			consumer.accept(new XMLElement(this, childEl));
		}
	}
	

	/**
	 * Each thread gets its own factory, created on first use, so no factory is shared across
	 * threads; a configuration failure surfaces as IllegalStateException.
	 */
	private final static ThreadLocal<DatatypeFactory> dataTypeFactory = new ThreadLocal<DatatypeFactory>() {
        @Override
        protected DatatypeFactory initialValue() {
            try {
                return DatatypeFactory.newInstance();
            } catch(DatatypeConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
    };
	

	public Date timestamp(String timestampAttr, int skew) {
		String val = attribute(timestampAttr);
		// A value that is not a valid XML date-time lexical form makes the factory throw
		// IllegalArgumentException.
		XMLGregorianCalendar gcal = dataTypeFactory.get().newXMLGregorianCalendar(val);

		java.util.GregorianCalendar cal = gcal.toGregorianCalendar();
		// Shifts by skew seconds, which may be negative: a skew of -60 on 10:00:00 yields
		// 09:59:00.
		cal.add(Calendar.SECOND, skew);
		return cal.getTime();
	}

	/**
	 * Returns list of chile elements
	 */
	public List<XMLElement> list(String localName) throws XMLParserException {
		return list(el.getNamespaceURI(), localName);
	}
	
	private List<XMLElement> list(String namespaceURI, String localName) throws XMLParserException {
		List<XMLElement> ret = new ArrayList<XMLElement>();
		eachChild(namespaceURI, localName, (child) -> ret.add(child));
		return ret;
	}
	
}
