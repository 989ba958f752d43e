package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ValueType.BooleanType;
import cz.drabevex.libs.config.ValueType.EnumType;
import cz.drabevex.libs.config.ValueType.IntType;
import cz.drabevex.libs.config.ValueType.StringType;
import cz.drabevex.libs.config.json.JsonUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A named group of configuration values. A template section describes values of which any number
 * of instances exist; an instance has the key templateKey_instanceID and is stored in the
 * properties file under that key plus "_" before each value key.
 */
public class ConfigSection {

	static final String DEFAULT_INSTANCE_ID_KEY = "instanceID";

	private final String key;
	private String title;
	private String description;
	Config config;
	private final List<ConfigValue> items = new ArrayList<>();
	private final Map<String, ConfigValue> values = new LinkedHashMap<>();
	private List<ConfigValidator> validators = new ArrayList<>();
	private List<ConfigRemoveValidator> removeValidators = new ArrayList<>();
	private List<ConfigValuesProcessor> beforeValidate = new ArrayList<>();
	private List<ConfigValuesProcessor> beforeSet = new ArrayList<>();
	private boolean template;
	private ConfigSection srcTemplate;
	private String instanceID;
	private String instanceIDKey = DEFAULT_INSTANCE_ID_KEY;
	private String instanceGroup;
	private String keyPrefix;
	private boolean nestedResourceKeys;
	private boolean exitValidationAfterFirstError;

	public ConfigSection(String key) {
		this.key = key;
	}

	ConfigSection(String key, String title, String description) {
		this(key);
		this.title = title;
		this.description = description;
	}

	ConfigSection instantiate(String instanceKey, String instanceID) {
		ConfigSection ret = new ConfigSection(instanceKey, title, description);
		ret.config = config;
		ret.srcTemplate = this;
		ret.instanceID = instanceID;
		ret.instanceIDKey = instanceIDKey;
		ret.instanceGroup = instanceGroup;
		ret.keyPrefix = keyPrefix;
		ret.nestedResourceKeys = nestedResourceKeys;
		ret.exitValidationAfterFirstError = exitValidationAfterFirstError;
		ret.validators = validators;
		ret.removeValidators = removeValidators;
		ret.beforeValidate = beforeValidate;
		ret.beforeSet = beforeSet;
		for (ConfigValue cv : items) {
			ConfigValue copy = cv.copy();
			copy.resourceKey = cv.getResourceKey();
			ret.addItem(copy);
		}
		return ret;
	}

	void setTemplate() {
		this.template = true;
	}

	private ConfigValue addItem(ConfigValue cv) {
		cv.section = this;
		items.add(cv);
		if (!cv.isFieldSet()) {
			values.put(cv.getKey(), cv);
		}
		return cv;
	}

	public ConfigValue add(String key) {
		return add(key, new StringType(null));
	}

	public ConfigValue add(String key, String defaultValue) {
		return add(key, new StringType(defaultValue));
	}

	public ConfigValue add(String key, int defaultValue) {
		return add(key, new IntType(defaultValue));
	}

	public ConfigValue add(String key, boolean defaultValue) {
		return add(key, new BooleanType(defaultValue));
	}

	public <E extends Enum<E>> ConfigValue add(String key, E defaultValue) {
		return add(key, new EnumType(defaultValue.getDeclaringClass(), defaultValue));
	}

	public <E extends Enum<E>> ConfigValue add(String key, Class<E> enumClass, E defaultValue) {
		return add(key, new EnumType(enumClass, defaultValue));
	}

	/**
	 * An enum value whose label and description texts are made of the given resource key.
	 */
	public <E extends Enum<E>> ConfigValue add(String key, String resourceKey, E defaultValue) {
		ConfigValue ret = add(key, defaultValue);
		ret.resourceKey = resourceKey;
		return ret;
	}

	public ConfigValue add(String key, ValueType type) {
		return addItem(new ConfigValue(key, type));
	}

	/**
	 * A value holding JSON objects with the fields of subschema, read back by getObjects as
	 * instances of objectClass.
	 */
	public ConfigValue add(String key, ConfigSection subschema, Class<?> objectClass) {
		return add(key, new ObjectValue(subschema, objectClass));
	}

	public ConfigValue addFieldSet(String title) {
		return addItem(new ConfigValue(title));
	}

	public void addValidator(ConfigValidator validator) {
		validators.add(validator);
	}

	public void addRemoveValidator(ConfigRemoveValidator validator) {
		removeValidators.add(validator);
	}

	public void addBeforeValidateCallback(ConfigValuesProcessor processor) {
		beforeValidate.add(processor);
	}

	public void addBeforeSetCallback(ConfigValuesProcessor processor) {
		beforeSet.add(processor);
	}

	List<ConfigRemoveValidator> getRemoveValidators() {
		return removeValidators;
	}

	public String getKey() {
		return key;
	}

	public boolean isTemplate() {
		return template;
	}

	public ConfigSection getSrcTemplate() {
		return srcTemplate;
	}

	/**
	 * The instance ID of a template instance, else null.
	 */
	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * Key of the form field that names a new instance when values are set to the template.
	 */
	public String getInstanceIDKey() {
		return instanceIDKey;
	}

	public void setInstanceIDKey(String instanceIDKey) {
		this.instanceIDKey = instanceIDKey;
	}

	public String getInstanceGroup() {
		return instanceGroup;
	}

	/**
	 * Templates of one instance group are listed together by Config.getGroupInstances.
	 */
	public void setInstanceGroup(String instanceGroup) {
		this.instanceGroup = instanceGroup;
	}

	/**
	 * Replaces the section key in the resource keys of the values.
	 */
	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	/**
	 * Puts the section key into the keys of the values: resource keys cfg.section.key instead of
	 * cfg.key, and, for a section that is not a template, property names section.key.
	 */
	public void setNestedResourceKeys(boolean nestedResourceKeys) {
		this.nestedResourceKeys = nestedResourceKeys;
	}

	public void setExitValidationAfterFirstError(boolean exitValidationAfterFirstError) {
		this.exitValidationAfterFirstError = exitValidationAfterFirstError;
	}

	/**
	 * What precedes a value key in the properties file: the instance key and "_" for an instance,
	 * the section key and "." for a section with nested keys, else nothing.
	 */
	String propertyPrefix() {
		if (srcTemplate != null) {
			return key + "_";
		}
		return nestedResourceKeys ? key + "." : "";
	}

	String resourceKey(String valueKey) {
		String prefix = config == null ? Config.DEFAULT_RESOURCE_PREFIX : config.getResourcePrefix();
		String base = keyPrefix;
		if (base == null && nestedResourceKeys) {
			base = srcTemplate != null ? srcTemplate.getKey() : key;
		}
		return prefix + (base == null ? "" : base + ".") + valueKey;
	}

	public String getTitle() {
		if (title != null) {
			return title;
		}
		String prefix = config == null ? Config.DEFAULT_RESOURCE_PREFIX : config.getResourcePrefix();
		String base = keyPrefix != null ? keyPrefix : srcTemplate != null ? srcTemplate.getKey() : key;
		return "m:" + prefix + base + ".title";
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The values, without the field sets.
	 */
	public List<ConfigValue> getValues() {
		return new ArrayList<>(values.values());
	}

	/**
	 * The values and field sets in form order.
	 */
	public List<ConfigValue> getItems() {
		return Collections.unmodifiableList(items);
	}

	public ConfigValue getValue(String key) {
		return values.get(key);
	}

	/**
	 * The value in its text form, the default while it is not set; null for an unknown key and
	 * for an empty value that has no default, which callers take as "not set".
	 */
	public String get(String key) {
		ConfigValue cv = values.get(key);
		String text = cv == null ? null : cv.getText();
		return text == null || text.isEmpty() && cv.getType().getDefault() == null ? null : text;
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(trim(get(key)));
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		ConfigValue cv = values.get(key);
		if (cv == null) {
			return 0;
		}
		try {
			return Long.parseLong(trim(cv.getText()));
		} catch (NumberFormatException e) {
			String def = cv.getType().getDefault();
			return def == null ? 0 : Long.parseLong(def);
		}
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * The items of a multivalue; a single value gives a list of itself, an empty one an empty
	 * list.
	 */
	/**
	 * The items of a value; null when it has none, which callers take as "not set".
	 */
	public List<String> getValues(String key) {
		ConfigValue cv = values.get(key);
		List<String> items = cv == null ? null : cv.getType().items(cv.getText());
		return items == null || items.isEmpty() ? null : new ArrayList<>(items);
	}

	public <T> List<T> getObjects(String key, Class<T> cls) {
		List<T> ret = new ArrayList<>();
		List<String> items = getValues(key);
		if (items != null) {
			for (String item : items) {
				ret.add(JsonUtils.parseObjectValue(item, cls));
			}
		}
		return ret;
	}

	public void set(String key, String value) throws ConfigValueException {
		ConfigValue cv = values.get(key);
		if (cv == null) {
			throw new ConfigValueException(key, "Unknown configuration value '" + key + "' in section '" + this.key + "'!");
		}
		cv.setValue(value);
	}

	/**
	 * Sets the values given (after the before-set callbacks). Set to a template, the values make a
	 * new instance named by the instance ID key's value, or change the instance of that name.
	 */
	public void set(ConfigValues vals, Messages msg) throws ConfigValueException {
		vals.bind(this);
		for (ConfigValuesProcessor p : beforeSet) {
			p.process(vals, msg);
		}
		if (template) {
			String id = vals.get(instanceIDKey).trim();
			if (id.isEmpty()) {
				throw new ConfigValueMissingException(instanceIDKey);
			}
			ConfigSection instance = config.getInstance(key, id);
			if (instance == null) {
				instance = config.newSectionFromTemplate(key, id);
			}
			instance.setValues(vals);
		} else {
			setValues(vals);
		}
	}

	private void setValues(ConfigValues vals) throws ConfigValueFormatException {
		for (Map.Entry<String, Object> e : vals.getValues().entrySet()) {
			ConfigValue cv = values.get(e.getKey());
			if (cv != null) {
				cv.setValue(e.getValue());
			}
		}
	}

	/**
	 * Checks the values about to be set: the before-validate callbacks run first, then the required
	 * values (those shown in the form) must not be blank, the given values must be in their
	 * type's format and among its options, and last the validators run.
	 */
	public boolean validate(Config config, ConfigValues vals, Messages msg) {
		vals.bind(this);
		for (ConfigValuesProcessor p : beforeValidate) {
			p.process(vals, msg);
		}
		boolean ret = true;
		if (template && config != null) {
			ret = checkNewInstanceID(config, vals, msg);
		}
		Map<String, String> texts = new HashMap<>();
		for (ConfigValue cv : values.values()) {
			try {
				texts.put(cv.getKey(), cv.toText(vals.getValue(cv.getKey())));
			} catch (ConfigValueFormatException e) {
				msg.addError(cv.getKey(), e.getMessage()).t("cfg.err.valueformat");
				ret = false;
			}
		}
		for (ConfigValue cv : values.values()) {
			String text = texts.get(cv.getKey());
			if (text == null) {
				continue;
			}
			if (cv.isRequired() && text.trim().isEmpty() && cv.isDisplayed(texts)) {
				msg.addError(cv.getKey(), "Missing value!").t("cfg.err.valuemissing");
				ret = false;
			} else if (vals.contains(cv.getKey())) {
				ret &= checkText(cv, text, msg);
			}
		}
		if (!ret && exitValidationAfterFirstError) {
			return false;
		}
		for (ConfigValidator v : validators) {
			ret &= v.validate(config, this, vals, msg);
			if (!ret && exitValidationAfterFirstError) {
				break;
			}
		}
		return ret;
	}

	private boolean checkNewInstanceID(Config config, ConfigValues vals, Messages msg) {
		Object id = vals.getValue(instanceIDKey);
		if (id == null || id.toString().trim().isEmpty()) {
			msg.addError(instanceIDKey, "Missing value!").t("cfg.err.valuemissing");
			return false;
		}
		if (config.getSection(Config.templateInstanceKey(key, id.toString().trim())) != null) {
			msg.addError(instanceIDKey, "Instance '" + id + "' already exists!").t("cfg.err.instanceexists", id);
			return false;
		}
		return true;
	}

	private static boolean checkText(ConfigValue cv, String text, Messages msg) {
		try {
			cv.getType().check(text);
		} catch (ConfigValueFormatException e) {
			msg.addError(cv.getKey(), e.getMessage()).t("cfg.err.valueformat");
			return false;
		}
		List<String> options = cv.getType().getOptions();
		if (options != null) {
			for (String item : cv.getType().items(text)) {
				if (!item.isEmpty() && !options.contains(item)) {
					msg.addError(cv.getKey(), "Invalid value '" + item + "'!").t("cfg.err.valueinvalid", item);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks the current values: format, and required values shown in the form not blank.
	 */
	boolean validateCurrent(Messages msg) {
		boolean ret = true;
		Map<String, String> texts = new HashMap<>();
		for (ConfigValue cv : values.values()) {
			texts.put(cv.getKey(), cv.getText());
		}
		for (ConfigValue cv : values.values()) {
			String text = cv.getText();
			try {
				cv.getType().check(text);
			} catch (ConfigValueFormatException e) {
				msg.addError(key, key + "." + cv.getKey() + ": " + e.getMessage()).addKey(cv.getKey());
				ret = false;
			}
			if (cv.isRequired() && text.trim().isEmpty() && cv.isDisplayed(texts)) {
				msg.addError(key, key + "." + cv.getKey() + ": missing value!").addKey(cv.getKey());
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Reads the values present in props under prefix + value key. Every value is read; the first
	 * value not in its format is thrown at the end (it is kept as read).
	 */
	public void parseConfig(String prefix, Properties props) throws ConfigValueException {
		ConfigValueFormatException first = null;
		for (ConfigValue cv : values.values()) {
			String name = prefix + cv.getKey();
			String text = props.getProperty(name);
			if (text == null) {
				continue;
			}
			cv.getType().load(text);
			try {
				cv.getType().check(text);
			} catch (ConfigValueFormatException e) {
				if (first == null) {
					first = new ConfigValueFormatException(name, e.getMessage());
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	/**
	 * Writes every value, set or default, as properties file lines "prefix+key = value". With
	 * commentLevel 1 a comment line with the label precedes each value, with 2 also the
	 * description; message keys ("m:...") of these are looked up in messages.
	 */
	public void write(Writer out, Object prefix, int commentLevel, ResourceBundle messages) throws IOException {
		String p = prefix == null ? "" : prefix.toString();
		for (ConfigValue cv : values.values()) {
			if (commentLevel > 0) {
				writeComment(out, cv.getLabel() != null ? cv.getLabel() : "m:" + cv.getResourceKey() + ".label", messages);
				if (commentLevel > 1 && cv.getDescription() != null) {
					writeComment(out, cv.getDescription(), messages);
				}
			}
			out.write(escape(p + cv.getKey(), true));
			out.write(" = ");
			out.write(escape(cv.getText(), false));
			out.write("\r\n");
		}
	}

	static void writeComment(Writer out, String text, ResourceBundle messages) throws IOException {
		String t = text;
		if (t.startsWith("m:") && messages != null) {
			try {
				t = messages.getString(t.substring(2));
			} catch (MissingResourceException e) {
				// the key itself is written
			}
		}
		for (String line : t.split("\r?\n")) {
			out.write("# ");
			out.write(escape(line, false));
			out.write("\r\n");
		}
	}

	static String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case ' ':
				sb.append(key || i == 0 ? "\\ " : " ");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				if (key) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A one-line summary: the text of msgKey ("m:..." looked up in the config's messages) with the
	 * values of the given keys as its arguments {0}, {1}...; without such text the values joined.
	 */
	public String format(String msgKey, List<String> keys) {
		Object[] args = new Object[keys.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = get(keys.get(i));
		}
		ResourceBundle messages = config == null ? null : config.getMessages();
		if (messages != null) {
			try {
				String k = msgKey.startsWith("m:") ? msgKey.substring(2) : msgKey;
				return new MessageFormat(messages.getString(k)).format(args);
			} catch (MissingResourceException e) {
				// joined below
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Object a : args) {
			if (a != null && !a.toString().isEmpty()) {
				sb.append(sb.length() > 0 ? ", " : "").append(a);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return key + values.values();
	}
}
