/*
 * Describes one value of a section and converts the objects given for it into the text its
 * ValueType stores. A definition sets it up through chained setters. copy gives a separate
 * instance with a copied type and no section link. setValue passes the input through toText, which
 * turns a JSON array text, a list, an enum, a map or a bean into text; the items of a list are
 * joined with the separator. isDisplayed checks the displayIf conditions against a map of current
 * texts to decide whether the form shows the value.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.config.json.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One value of a section: its type (which holds the current value) and what the form shows of it.
 * The setters return this, so a definition is one chain. A field set is a ConfigValue without a key
 * that only groups the values after it in the form.
 */
public class ConfigValue {

	/**
	 * Key of a displayIf condition that makes the conditions alternatives instead of all required.
	 */
	private static final String DISPLAY_IF_ANY = "|";

	/**
	 * For a field set key and type are both null, and fieldSet tells the two kinds apart.
	 */
	private final String key;
	private final ValueType type;
	private final boolean fieldSet;
	/**
	 * Package code sets section and resourceKey, and the constructors leave them null. While
	 * section is null, changed does nothing and getResourceKey falls back to the bare key.
	 */
	ConfigSection section;
	String resourceKey;
	private String label;
	private String description;
	private String note;
	private String example;
	private String editorType;
	private String editorClass;
	private String editorAttrs;
	private String fieldClass;
	private String itemClass;
	private String valueLabel;
	private String valueDescription;
	private boolean required;
	private boolean optional;
	private boolean hidden;
	private boolean secret;
	private boolean readOnly;
	private boolean multivalue;
	/**
	 * Used by toText to join list items and by ConfigValues.getValues to split a text, so both
	 * sides must agree on it.
	 */
	private char separator = ',';
	/**
	 * Each condition holds the watched key first, then the values it accepts. A condition whose
	 * key is "|" only switches the list to any-mode and is never tested itself.
	 */
	private List<List<String>> displayIf = new ArrayList<>();
	private Map<String, Object> attributes = new LinkedHashMap<>();

	ConfigValue(String key, ValueType type) {
		this.key = key;
		this.type = type;
		this.fieldSet = false;
		// Links the type back to this value. copy copies the type before building the new
		// instance, so each copy's type points to its own owner.
		type.owner = this;
	}

	ConfigValue(String title) {
		this.key = null;
		this.type = null;
		this.fieldSet = true;
		this.label = title;
	}

	/**
	 * The displayIf list and the attributes map are fresh containers, so later displayIf or set
	 * calls on one copy leave the other unchanged. Sharing the inner condition lists is harmless
	 * because they are unmodifiable. section is not copied and stays null.
	 */
	ConfigValue copy() {
		ConfigValue ret = fieldSet ? new ConfigValue(label) : new ConfigValue(key, type.copy());
		ret.resourceKey = resourceKey;
		ret.label = label;
		ret.description = description;
		ret.note = note;
		ret.example = example;
		ret.editorType = editorType;
		ret.editorClass = editorClass;
		ret.editorAttrs = editorAttrs;
		ret.fieldClass = fieldClass;
		ret.itemClass = itemClass;
		ret.valueLabel = valueLabel;
		ret.valueDescription = valueDescription;
		ret.required = required;
		ret.optional = optional;
		ret.hidden = hidden;
		ret.secret = secret;
		ret.readOnly = readOnly;
		ret.multivalue = multivalue;
		ret.separator = separator;
		ret.displayIf = new ArrayList<>(displayIf);
		ret.attributes = new LinkedHashMap<>(attributes);
		return ret;
	}

	/**
	 * Forwards only when this value sits in a section that belongs to a config; otherwise the
	 * change is not reported anywhere.
	 */
	void changed() {
		if (section != null && section.config != null) {
			section.config.changed();
		}
	}

	/**
	 * Sets the value from its text form, a list (of items), an enum constant, a number, a boolean,
	 * a map or a bean (JSON object values).
	 */
	public void setValue(Object value) throws ConfigValueFormatException {
		type.set(toText(value));
	}

	String toText(Object value) throws ConfigValueFormatException {
		// For a multivalue object value, a text that starts with "[" is parsed as a JSON list
		// first, and each element then goes through itemText. A parse failure becomes a
		// ConfigValueFormatException that names this key.
		if (value instanceof String && multivalue && type instanceof ObjectValue && ((String) value).trim().startsWith("[")) {
			try {
				value = JsonUtils.parseObjectValue((String) value, List.class);
			} catch (IllegalArgumentException e) {
				throw new ConfigValueFormatException(key, "Invalid object list '" + value + "'! " + e.getMessage());
			}
		}
		if (value instanceof List) {
			List<String> items = new ArrayList<>();
			for (Object o : (List<?>) value) {
				items.add(itemText(o));
			}
			// The items are joined with this value's own separator, not a fixed comma.
			return Multivalue.make(items, separator);
		}
		return itemText(value);
	}

	/**
	 * && binds tighter than ||. Maps always become JSON, and so does anything other than a number
	 * or boolean when the type is an ObjectValue. For example, Integer 5 on an ObjectValue stays
	 * "5", while a bean on a non-object type goes through toString. null and strings pass through
	 * unchanged, and enums become their name.
	 */
	private String itemText(Object o) {
		if (o == null || o instanceof String) {
			return (String) o;
		}
		if (o instanceof Enum) {
			return ((Enum<?>) o).name();
		}
		if (o instanceof Map || type instanceof ObjectValue && !(o instanceof Number || o instanceof Boolean)) {
			return JsonUtils.toString(o);
		}
		return o.toString();
	}

	/**
	 * The current value: the list of items of a multivalue, the text of any other.
	 */
	public Object getValue() {
		String text = type.get();
		// For a multivalue, the type splits the stored text into items; otherwise the text is
		// returned as is.
		return multivalue ? type.items(text) : text;
	}

	String getText() {
		return type.get();
	}

	/**
	 * With no conditions the value is always shown. A condition holds when the value of its key is
	 * among the listed values. A key missing from values reads as null, which matches only if null
	 * was listed. In any-mode with the "|" marker as the only condition, any stays false and the
	 * value is hidden.
	 */
	boolean isDisplayed(Map<String, String> values) {
		if (displayIf.isEmpty()) {
			return true;
		}
		boolean any = false;
		boolean all = true;
		for (List<String> cond : displayIf) {
			if (DISPLAY_IF_ANY.equals(cond.get(0))) {
				continue;
			}
			boolean holds = cond.subList(1, cond.size()).contains(values.get(cond.get(0)));
			any |= holds;
			all &= holds;
		}
		return isDisplayIfAny() ? any : all;
	}

	/**
	 * Any-mode applies wherever the marker appears in the list, so it does not matter whether it
	 * was added before or after the other conditions.
	 */
	private boolean isDisplayIfAny() {
		for (List<String> cond : displayIf) {
			if (DISPLAY_IF_ANY.equals(cond.get(0))) {
				return true;
			}
		}
		return false;
	}

	public String getKey() {
		return key;
	}

	public ConfigSection getSection() {
		return section;
	}

	public ValueType getType() {
		return type;
	}

	public boolean isFieldSet() {
		return fieldSet;
	}

	/**
	 * The resource key the default label, description and note texts are made of.
	 */
	public String getResourceKey() {
		// An explicit resourceKey wins. Otherwise the section derives one from key, or, without a
		// section, the key itself is used, which is null for a field set.
		if (resourceKey != null) {
			return resourceKey;
		}
		return section == null ? key : section.resourceKey(key);
	}

	public String getLabel() {
		return label;
	}

	public ConfigValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ConfigValue setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getNote() {
		return note;
	}

	public ConfigValue setNote(String note) {
		this.note = note;
		return this;
	}

	public String getExample() {
		return example;
	}

	public ConfigValue setExample(String example) {
		this.example = example;
		return this;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * required and optional exclude each other, so whichever setter is called last wins.
	 */
	public ConfigValue setRequired() {
		this.required = true;
		this.optional = false;
		return this;
	}

	public boolean isOptional() {
		return optional;
	}

	public ConfigValue setOptional() {
		this.optional = true;
		this.required = false;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ConfigValue setHidden() {
		this.hidden = true;
		return this;
	}

	public boolean isSecret() {
		return secret;
	}

	public ConfigValue setSecret() {
		this.secret = true;
		return this;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ConfigValue setReadOnly() {
		this.readOnly = true;
		return this;
	}

	public boolean isMultivalue() {
		return multivalue;
	}

	/**
	 * There is no way to clear the flag once it is set, and the same holds for hidden, secret and
	 * readOnly.
	 */
	public ConfigValue setMultivalue() {
		this.multivalue = true;
		return this;
	}

	public char getSeparator() {
		return separator;
	}

	public ConfigValue setSeparator(char separator) {
		this.separator = separator;
		return this;
	}

	/**
	 * Alias of setSeparator.
	 */
	public ConfigValue setMultiValueSeparator(char separator) {
		return setSeparator(separator);
	}

	public String getEditorType() {
		return editorType;
	}

	public ConfigValue setEditorType(String editorType) {
		this.editorType = editorType;
		return this;
	}

	public String getEditorClass() {
		return editorClass;
	}

	public ConfigValue setEditorClass(String editorClass) {
		this.editorClass = editorClass;
		return this;
	}

	/**
	 * Attributes of the form editor, a JSON object text.
	 */
	public String getEditorAttrs() {
		return editorAttrs;
	}

	public ConfigValue setEditorAttrs(String editorAttrs) {
		this.editorAttrs = editorAttrs;
		return this;
	}

	public String getFieldClass() {
		return fieldClass;
	}

	public ConfigValue setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
		return this;
	}

	public String getItemClass() {
		return itemClass;
	}

	public ConfigValue setItemClass(String itemClass) {
		this.itemClass = itemClass;
		return this;
	}

	public String getValueLabel() {
		return valueLabel;
	}

	public ConfigValue setValueLabel(String valueLabel) {
		this.valueLabel = valueLabel;
		return this;
	}

	public String getValueDescription() {
		return valueDescription;
	}

	public ConfigValue setValueDescription(String valueDescription) {
		this.valueDescription = valueDescription;
		return this;
	}

	/**
	 * Shows the value in the form only while the value of key is one of values. Several calls must
	 * all hold, or any one of them after displayIf("|", "").
	 */
	public ConfigValue displayIf(String key, String... values) {
		// Stores the key first and the accepted values after it, the layout isDisplayed reads.
		List<String> cond = new ArrayList<>(values.length + 1);
		cond.add(key);
		cond.addAll(Arrays.asList(values));
		displayIf.add(Collections.unmodifiableList(cond));
		return this;
	}

	public List<List<String>> getDisplayIf() {
		// Only the outer list is wrapped here; the inner condition lists are already unmodifiable.
		return Collections.unmodifiableList(displayIf);
	}

	/**
	 * Sets a further attribute of the form field.
	 */
	public ConfigValue set(String name, String value) {
		// Insertion order is kept, and setting the same name again replaces the earlier value.
		attributes.put(name, value);
		return this;
	}

	public ConfigValue set(String name, boolean value) {
		attributes.put(name, value);
		return this;
	}

	public Map<String, Object> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public String toString() {
		if (fieldSet) {
			return "[" + label + "]";
		}
		// A secret value prints as *** so its text never appears in strings built from this
		// object.
		return key + "=" + (secret ? "***" : type.get());
	}
}
