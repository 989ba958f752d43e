/*
 * Wraps one shared Jackson ObjectMapper for turning objects into JSON text and back, and streams
 * configuration forms to the web interface through a JsonGenerator. writeFormDefinition writes a
 * section's metadata and then writeFields, which writes each item either as a field set label or
 * through writeField and recurses into the subschema of an object value. writeValues and
 * writeValue write current values, typed by the field's value type. Every parse error comes out as
 * IllegalArgumentException carrying Jackson's message, so callers catch one unchecked type.
 */
package cz.drabevex.libs.config.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.libs.config.ObjectValue;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.util.StringTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers: objects to and from JSON text, and the configuration forms (definition and values)
 * for the web interface.
 */
public final class JsonUtils {

	/** Filter ids such as UserInfo's "userInfoFilter" that no writer defines leave every property in. */
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
	/**
	 * A MappingJsonFactory bound to the mapper makes the generators from createGenerator carry the
	 * mapper as codec, so writeObject on them uses the same settings, filters included.
	 */
	private static final JsonFactory factory = new MappingJsonFactory(mapper);
	/**
	 * The anonymous subclass keeps the generic Map type at runtime, so readValue builds a
	 * Map<String, Object> rather than a raw map.
	 */
	private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
	};

	private JsonUtils() {
	}

	public static String toString(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// Wraps the checked Jackson error so that callers need not declare it; o must not be
			// null here, since getClass is called on it.
			throw new IllegalArgumentException("Cannot write " + o.getClass().getName() + " as JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * The caller owns the generator and must flush or close it; this class never does.
	 */
	public static JsonGenerator createGenerator(Writer out) throws IOException {
		return factory.createGenerator(out);
	}

	public static Map<String, Object> parseObjectValue(String json) {
		try {
			// The result is a Map, so JSON text holding an array fails here and is reported as an
			// invalid object.
			return mapper.readValue(json, MAP_TYPE);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
		}
	}

	public static Map<String, Object> parseObjectValue(InputStream in) {
		try {
			return mapper.readValue(in, MAP_TYPE);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
		}
	}

	public static <T> T parseObjectValue(String json, Class<T> cls) {
		try {
			// Properties that cls lacks are ignored because FAIL_ON_UNKNOWN_PROPERTIES is off;
			// ObjectValue.checkItem turns the IllegalArgumentException thrown here into a format
			// error.
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid JSON " + cls.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * An ISO 8601 date-time (as JavaScript's Date.toJSON writes it) or milliseconds since 1970.
	 */
	public static Date parseDate(String s) {
		try {
			// A new StdDateFormat on each call, because DateFormat instances must not be shared
			// between threads.
			return new StdDateFormat().parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date '" + s + "'!", e);
		}
	}

	/**
	 * Writes the form of a section: its title, whether it is a template, and its fields and field
	 * sets in order, each with its type, texts (through t), options, flags and display conditions.
	 */
	public static void writeFormDefinition(JsonGenerator gen, Config config, StringTransformer t, String sectionId) throws IOException {
		ConfigSection cs = config.getSection(sectionId);
		// An unknown id fails before anything is written, so the generator is left unchanged.
		if (cs == null) {
			throw new IllegalArgumentException("Unknown configuration section '" + sectionId + "'!");
		}
		gen.writeStartObject();
		gen.writeStringField("id", cs.getKey());
		gen.writeStringField("title", t.transform(cs.getTitle()));
		writeText(gen, "description", cs.getDescription(), t);
		// A template tells the client which field holds the instance ID; an instance made from a
		// template names that template and its own ID instead.
		if (cs.isTemplate()) {
			gen.writeBooleanField("template", true);
			gen.writeStringField("instanceIDKey", cs.getInstanceIDKey());
		}
		if (cs.getSrcTemplate() != null) {
			gen.writeStringField("srcTemplate", cs.getSrcTemplate().getKey());
			gen.writeStringField("instanceId", cs.getInstanceID());
		}
		writeFields(gen, cs, t);
		gen.writeEndObject();
	}

	private static void writeFields(JsonGenerator gen, ConfigSection cs, StringTransformer t) throws IOException {
		gen.writeArrayFieldStart("fields");
		for (ConfigValue cv : cs.getItems()) {
			gen.writeStartObject();
			// A field set entry carries only its label, under fieldset, plus a description and
			// conditions; it has no key or type.
			if (cv.isFieldSet()) {
				writeText(gen, "fieldset", cv.getLabel(), t);
			} else {
				writeField(gen, cv, t);
			}
			writeText(gen, "description", cv.getDescription(), t);
			// Each condition is a list whose first element is the controlling key and whose rest
			// are the values that show the item; ["mode", "a", "b"] becomes {"key": "mode",
			// "values": ["a", "b"]}.
			if (!cv.getDisplayIf().isEmpty()) {
				gen.writeArrayFieldStart("displayIf");
				for (List<String> cond : cv.getDisplayIf()) {
					gen.writeStartObject();
					gen.writeStringField("key", cond.get(0));
					gen.writeArrayFieldStart("values");
					for (String v : cond.subList(1, cond.size())) {
						gen.writeString(v);
					}
					gen.writeEndArray();
					gen.writeEndObject();
				}
				gen.writeEndArray();
			}
			gen.writeEndObject();
		}
		gen.writeEndArray();
	}

	private static void writeField(JsonGenerator gen, ConfigValue cv, StringTransformer t) throws IOException {
		gen.writeStringField("key", cv.getKey());
		gen.writeStringField("type", cv.getType().getName());
		// Without an explicit label a message key is built from the resource key: resource key
		// ldap.url gives "m:ldap.url.label" before t transforms it.
		gen.writeStringField("label", t.transform(cv.getLabel() != null ? cv.getLabel() : "m:" + cv.getResourceKey() + ".label"));
		writeText(gen, "note", cv.getNote(), t);
		writeText(gen, "example", cv.getExample(), t);
		writeText(gen, "valueLabel", cv.getValueLabel(), t);
		writeText(gen, "valueDescription", cv.getValueDescription(), t);
		writeFlag(gen, "required", cv.isRequired());
		writeFlag(gen, "optional", cv.isOptional());
		writeFlag(gen, "hidden", cv.isHidden());
		writeFlag(gen, "secret", cv.isSecret());
		writeFlag(gen, "readOnly", cv.isReadOnly());
		if (cv.isMultivalue()) {
			gen.writeBooleanField("multivalue", true);
			// The separator char is sent as a one-character string, so the client splits and joins
			// multivalues with the same character.
			gen.writeStringField("separator", String.valueOf(cv.getSeparator()));
		}
		writeString(gen, "editorType", cv.getEditorType());
		writeString(gen, "editorClass", cv.getEditorClass());
		writeString(gen, "fieldClass", cv.getFieldClass());
		writeString(gen, "itemClass", cv.getItemClass());
		if (cv.getEditorAttrs() != null) {
			gen.writeFieldName("editorAttrs");
			// The attribute text is inserted as raw JSON, without escaping, so it must already be
			// a valid JSON value or the output breaks.
			gen.writeRawValue(cv.getEditorAttrs());
		}
		if (!cv.getAttributes().isEmpty()) {
			gen.writeFieldName("attrs");
			// The mapper writes the attribute map straight into the open generator as the value of
			// attrs.
			mapper.writeValue(gen, cv.getAttributes());
		}
		// Instance pickers also send their template key; SectionGroupInstances passes this test as
		// a subclass.
		if (cv.getType() instanceof SectionInstances) {
			SectionInstances si = (SectionInstances) cv.getType();
			gen.writeStringField("instancesOf", si.getTemplateKey());
			writeFlag(gen, "showDisplayNames", si.isShowDisplayNames());
		}
		// Null options mean any value of the format may be entered and no array is written; an
		// empty list still writes an empty array.
		List<String> options = cv.getType().getOptions();
		if (options != null) {
			gen.writeArrayFieldStart("options");
			for (String o : options) {
				gen.writeString(o);
			}
			gen.writeEndArray();
		}
		if (cv.getType() instanceof ObjectValue) {
			gen.writeObjectFieldStart("subschema");
			// The subschema's fields are written by the same writeFields inside a subschema
			// object, so object values nested in it recurse further.
			writeFields(gen, ((ObjectValue) cv.getType()).getSubschema(), t);
			gen.writeEndObject();
		}
	}

	/**
	 * Null texts are omitted; all others pass through the transformer t first.
	 */
	private static void writeText(JsonGenerator gen, String name, String text, StringTransformer t) throws IOException {
		if (text != null) {
			gen.writeStringField(name, t.transform(text));
		}
	}

	/**
	 * Unlike writeText, these values are sent as they are, without the transformer.
	 */
	private static void writeString(JsonGenerator gen, String name, String value) throws IOException {
		if (value != null) {
			gen.writeStringField(name, value);
		}
	}

	/**
	 * Flags are written only when true, so the client must read a missing flag as false.
	 */
	private static void writeFlag(JsonGenerator gen, String name, boolean value) throws IOException {
		if (value) {
			gen.writeBooleanField(name, true);
		}
	}

	/**
	 * Writes the field key: value, the value given or else the current one; booleans and numbers
	 * as such, multivalues as arrays, object values as objects. A file value is written only while
	 * the file exists.
	 */
	public static void writeValue(JsonGenerator gen, ConfigValue cv, Object value, StringTransformer t) throws IOException {
		if (cv == null) {
			return;
		}
		// A value passed in wins over the stored one; null falls back to cv.getValue().
		Object v = value != null ? value : cv.getValue();
		// A non-empty file name whose upload the FileProvider does not find is sent as an empty
		// string.
		if (cv.getType() instanceof FileProvider && v instanceof String && !((String) v).isEmpty()
				&& !((FileProvider) cv.getType()).exists(cv.getSection(), (String) v)) {
			v = "";
		}
		gen.writeFieldName(cv.getKey());
		// A List value becomes a JSON array, and each item in it is typed the same way as a single
		// value.
		if (v instanceof List) {
			gen.writeStartArray();
			for (Object item : (List<?>) v) {
				writeItem(gen, cv, item);
			}
			gen.writeEndArray();
		} else {
			writeItem(gen, cv, v);
		}
	}

	private static void writeItem(JsonGenerator gen, ConfigValue cv, Object item) throws IOException {
		// Items that are not strings, such as numbers, maps or null, go through the mapper as they
		// are.
		if (!(item instanceof String)) {
			mapper.writeValue(gen, item);
			return;
		}
		String s = (String) item;
		String type = cv.getType().getName();
		// Typing goes by the type name: for type boolean, " TRUE " becomes true, and text that is
		// not a boolean stays a string.
		if ("boolean".equals(type) && ("true".equalsIgnoreCase(s.trim()) || "false".equalsIgnoreCase(s.trim()))) {
			gen.writeBoolean(Boolean.parseBoolean(s.trim()));
		} else if ("int".equals(type) && s.trim().matches("-?\\d{1,18}")) {
			gen.writeNumber(Long.parseLong(s.trim()));
		} else if (cv.getType() instanceof ObjectValue && !s.trim().isEmpty()) {
			try {
				// Stored JSON text is parsed and written as a tree, so the value arrives as an
				// object and not as a quoted string.
				mapper.writeTree(gen, mapper.readTree(s));
			} catch (JsonProcessingException e) {
				// Text that will not parse is sent as a plain string, so the stored value still
				// reaches the form.
				gen.writeString(s);
			}
		} else {
			gen.writeString(s);
		}
	}

	public static void writeValues(JsonGenerator gen, List<ConfigValue> values, StringTransformer t, boolean showHidden) throws IOException {
		for (ConfigValue cv : values) {
			// Hidden values are skipped unless showHidden is set; each value is written as a
			// field, so the caller must have opened an object.
			if (showHidden || !cv.isHidden()) {
				writeValue(gen, cv, null, t);
			}
		}
	}

	/**
	 * As writeValues with StringTransformer.IDENTITY; the security exception is declared for the
	 * callers of the form stores.
	 */
	public static void writeValues(JsonGenerator gen, List<ConfigValue> values, boolean showHidden) throws IOException, GeneralSecurityException {
		writeValues(gen, values, StringTransformer.IDENTITY, showHidden);
	}
}
