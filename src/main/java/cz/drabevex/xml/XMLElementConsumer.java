/*
 * Callback for XMLElement.eachChild; it may throw XMLParserException to stop the iteration.
 */
package cz.drabevex.xml;

public interface XMLElementConsumer {

	void accept(XMLElement child) throws XMLParserException;
}
