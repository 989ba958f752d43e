/*
 * Signs DOM elements with enveloped RSA signatures and verifies them against a certificate, using
 * Apache Santuario. The static initializer runs Init.init() when the class loads, before either
 * method builds signature objects. sign registers the element's "ID" attribute as a DOM ID and
 * references it as "#value". checkSignature first marks every "ID" attribute in the tree through
 * markIdAttributes so those references resolve, then checks each Signature element's value.
 */
package cz.drabevex.xml;

import java.security.Key;
import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML signatures (Apache Santuario) of elements identified by their "ID" attribute.
 */
public class XMLSecurity {

	private static final Logger log = LoggerFactory.getLogger(XMLSecurity.class);

	/**
	 * The same attribute name is registered as a DOM ID when signing and when checking, so
	 * reference URIs such as "#a1" resolve to the element whose ID is "a1".
	 */
	private static final String ID_ATTRIBUTE = "ID";

	static {
		Init.init();
	}

	/**
	 * Signs the element with an enveloped signature inserted before nextSibling (appended when
	 * null). The certificate goes into the KeyInfo.
	 */
	public static void sign(Element element, Node nextSibling, Key privateKey, X509Certificate cert, boolean sha256)
			throws XMLSecurityException {
		Document doc = element.getOwnerDocument();
		element.setIdAttribute(ID_ATTRIBUTE, true);

		String sigAlg = sha256 ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256 : XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
		XMLSignature signature = new XMLSignature(doc, null, sigAlg, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		// The Signature element sits inside the element it signs, which is why the
		// enveloped-signature transform below has to cut it out of the digested content.
		element.insertBefore(signature.getElement(), nextSibling);

		Transforms transforms = new Transforms(doc);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		String digestAlg = sha256 ? MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256 : MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
		// The reference is built from the attribute's value, so an element with ID "a1" is
		// referenced as "#a1".
		signature.addDocument("#" + element.getAttribute(ID_ATTRIBUTE), transforms, digestAlg);
		signature.addKeyInfo(cert);
		signature.sign(privateKey);
	}

	/**
	 * Checks every signature of the document against the certificate. Each must reference the
	 * element that encloses it. A null certificate means the signature is not verified.
	 */
	public static void checkSignature(Document doc, X509Certificate cert) throws XMLSecurityException {
		if (cert == null) {
			log.debug("no certificate given - XML signature not verified");
			return;
		}
		// A parsed document does not know which attributes are IDs, so this marking comes before
		// any signature is read.
		markIdAttributes(doc.getDocumentElement());

		NodeList signatures = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
		if (signatures.getLength() == 0) {
			throw new XMLSignatureException("signature.Verification.NoSignatureElement",
					new Object[] { "Signature", Constants.SignatureSpecNS });
		}
		for (int i = 0; i < signatures.getLength(); i++) {
			Element sigElement = (Element) signatures.item(i);
			Element signed = (Element) sigElement.getParentNode();
			XMLSignature signature = new XMLSignature(sigElement, null);

			// The check uses the certificate's key, and a false result is turned into an
			// exception.
			if (!signature.checkSignatureValue(cert)) {
				throw new XMLSignatureException("empty",
						new Object[] { "invalid signature of element '" + signed.getLocalName() + "'" });
			}
			if (log.isDebugEnabled()) {
				log.debug("valid signature of element '" + signed.getLocalName() + "'");
			}
		}
	}

	/**
	 * This is a recursive depth-first walk over element children only, so the recursion is as deep
	 * as the element nesting.
	 */
	private static void markIdAttributes(Element element) {
		if (element.hasAttribute(ID_ATTRIBUTE)) {
			element.setIdAttribute(ID_ATTRIBUTE, true);
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				markIdAttributes((Element) child);
			}
		}
	}
}
