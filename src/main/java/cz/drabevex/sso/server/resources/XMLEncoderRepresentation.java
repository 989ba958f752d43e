/*
 * Holds a bean until Restlet writes the response body, then streams it through
 * java.beans.XMLEncoder, labelled application/xml unless another media type is given.
 */
package cz.drabevex.sso.server.resources;

import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;

/**
 * REST Representation that outputs object serialized by {@link XMLEncoder}.
 * 
 */
class XMLEncoderRepresentation extends OutputRepresentation {

    private final Object o;
    
    XMLEncoderRepresentation(Object o) {
        this(MediaType.APPLICATION_XML, o);
    }
    
    XMLEncoderRepresentation(MediaType mediaType, Object o) {
        super(mediaType);
        this.o = o;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream os) throws IOException {
        // Closing the encoder ends the XML document and also closes the response stream.
        try (XMLEncoder xenc = new XMLEncoder(os)) {
            xenc.writeObject(o);
        }
    }
    
}
