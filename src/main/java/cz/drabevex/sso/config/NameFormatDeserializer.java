/*
 * Jackson deserializer that turns a JSON string into the SAMLNameFormat constant with exactly that
 * enum name.
 */
package cz.drabevex.sso.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import cz.drabevex.sso.saml.SAMLNameFormat;

import java.io.IOException;

public class NameFormatDeserializer extends JsonDeserializer<SAMLNameFormat> {

	@Override
	public SAMLNameFormat deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
		SAMLNameFormat ret;
		try {
			// valueOf is case-sensitive and throws for any unknown name, which is then mapped to
			// UNSPECIFIED instead of failing the whole parse.
			ret = SAMLNameFormat.valueOf(parser.getValueAsString());
		} catch (IllegalArgumentException e) {
			ret = SAMLNameFormat.UNSPECIFIED;
		}
		return ret;
	}

}
