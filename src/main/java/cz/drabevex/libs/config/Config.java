package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.app.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration schema with its values, stored as a properties file. Values of the plain
 * sections are stored under their own keys (unique across these sections), or under
 * sectionKey.valueKey in a section with nested keys. The instance IDs of a template are listed
 * under templateKey_instances, and the values of an instance under
 * templateKey_instanceID_valueKey.
 */
public class Config {

	private static final Logger log = LoggerFactory.getLogger(Config.class);

	static final String DEFAULT_RESOURCE_PREFIX = "cfg.";
	private static final String INSTANCES_SUFFIX = "_instances";

	private final String resourcePrefix;
	private final Map<String, ConfigSection> sections = new LinkedHashMap<>();
	private ResourceBundle messages;
	private boolean ignoreErrors;
	private int modificationCount;
	private Properties originalProperties = new Properties();

	public Config() {
		this(DEFAULT_RESOURCE_PREFIX);
	}

	/**
	 * @param resourcePrefix prefix of the resource keys of labels and descriptions, e.g. "ca.cert."
	 */
	public Config(String resourcePrefix) {
		this.resourcePrefix = resourcePrefix;
	}

	String getResourcePrefix() {
		return resourcePrefix;
	}

	public static String templateInstanceKey(String templateKey, String instanceID) {
		return templateKey + "_" + instanceID;
	}

	/**
	 * The instance IDs of a template as listed in the properties.
	 */
	public static List<String> parseInstancesList(Properties props, String templateKey) {
		return Multivalue.parse(props.getProperty(templateKey + INSTANCES_SUFFIX), ',');
	}

	public ConfigSection newSection(String key) {
		return addSection(new ConfigSection(key));
	}

	public ConfigSection newSection(String key, String title, String description) {
		return addSection(new ConfigSection(key, title, description));
	}

	public ConfigSection newSectionTemplate(String key) {
		ConfigSection ret = newSection(key);
		ret.setTemplate();
		return ret;
	}

	/**
	 * Creates an instance of the template with default values; an existing one is replaced.
	 */
	public ConfigSection newSectionFromTemplate(String templateKey, String instanceID) {
		ConfigSection template = getTemplate(templateKey);
		if (template == null) {
			throw new IllegalArgumentException("Unknown section template '" + templateKey + "'!");
		}
		String key = templateInstanceKey(templateKey, instanceID);
		ConfigSection existing = sections.get(key);
		if (existing != null && existing.getSrcTemplate() != template) {
			throw new IllegalArgumentException("Section '" + key + "' exists already!");
		}
		ConfigSection ret = addSection(template.instantiate(key, instanceID));
		changed();
		return ret;
	}

	private ConfigSection addSection(ConfigSection cs) {
		cs.config = this;
		sections.put(cs.getKey(), cs);
		return cs;
	}

	private ConfigSection getTemplate(String templateKey) {
		ConfigSection cs = sections.get(templateKey);
		return cs != null && cs.isTemplate() ? cs : null;
	}

	/**
	 * Removes a template instance, if its template's remove validators let it.
	 */
	public void removeSection(String key) throws ConfigInvalidException {
		ConfigSection cs = sections.get(key);
		if (cs == null || cs.getSrcTemplate() == null) {
			throw new ConfigInvalidException("Section '" + key + "' is not a section instance!");
		}
		for (ConfigRemoveValidator v : cs.getRemoveValidators()) {
			v.validate(this, cs);
		}
		sections.remove(key);
		changed();
	}

	public ConfigSection getSection(String key) {
		return sections.get(key);
	}

	/**
	 * All sections: plain ones, templates and instances.
	 */
	public List<ConfigSection> getSections() {
		return new ArrayList<>(sections.values());
	}

	public List<ConfigSection> getInstances(String templateKey) {
		List<ConfigSection> ret = new ArrayList<>();
		for (ConfigSection cs : sections.values()) {
			if (cs.getSrcTemplate() != null && cs.getSrcTemplate().getKey().equals(templateKey)) {
				ret.add(cs);
			}
		}
		return ret;
	}

	public ConfigSection getInstance(String templateKey, String instanceID) {
		ConfigSection cs = sections.get(templateInstanceKey(templateKey, instanceID));
		return cs != null && cs.getSrcTemplate() != null && cs.getSrcTemplate().getKey().equals(templateKey) ? cs : null;
	}

	public List<String> getInstanceIDs(String templateKey) {
		List<String> ret = new ArrayList<>();
		for (ConfigSection cs : getInstances(templateKey)) {
			ret.add(cs.getInstanceID());
		}
		return ret;
	}

	/**
	 * The instances of every template in the instance group of the given template; without a
	 * group only its own. A key that names no template is taken as a group name.
	 */
	public List<ConfigSection> getGroupInstances(String key) {
		ConfigSection template = getTemplate(key);
		String group = template == null ? key : template.getInstanceGroup();
		if (group == null) {
			return getInstances(key);
		}
		List<ConfigSection> ret = new ArrayList<>();
		for (ConfigSection cs : sections.values()) {
			if (cs.getSrcTemplate() != null && group.equals(cs.getSrcTemplate().getInstanceGroup())) {
				ret.add(cs);
			}
		}
		return ret;
	}

	/**
	 * Finds a value by its name in the properties file: the value key in a plain section
	 * (section.key in one with nested keys), templateKey_instanceID_valueKey in an instance.
	 */
	public ConfigValue getValue(String key) {
		for (ConfigSection cs : sections.values()) {
			String prefix = cs.propertyPrefix();
			if (!cs.isTemplate() && key.startsWith(prefix) && cs.getValue(key.substring(prefix.length())) != null) {
				return cs.getValue(key.substring(prefix.length()));
			}
		}
		return null;
	}

	/**
	 * The value in its text form, the default while it is not set; null for an unknown key and
	 * for an empty value without a default (see ConfigSection.get).
	 */
	public String get(String key) {
		ConfigValue cv = getValue(key);
		return cv == null ? null : cv.section.get(cv.getKey());
	}

	public boolean getBoolean(String key) {
		ConfigValue cv = getValue(key);
		return cv != null && cv.section.getBoolean(cv.getKey());
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		ConfigValue cv = getValue(key);
		return cv == null ? 0 : cv.section.getLong(cv.getKey());
	}

	public List<String> getValues(String key) {
		ConfigValue cv = getValue(key);
		return cv == null ? null : cv.section.getValues(cv.getKey());
	}

	public Set<String> getCaseExactValueSet(String key) {
		List<String> values = getValues(key);
		return values == null ? new TreeSet<>() : new TreeSet<>(values);
	}

	public Set<String> getLowercaseValueSet(String key) {
		Set<String> ret = new TreeSet<>();
		List<String> values = getValues(key);
		if (values != null) {
			for (String v : values) {
				ret.add(v.toLowerCase());
			}
		}
		return ret;
	}

	/**
	 * The enum constant named by the value; null while the value is blank.
	 */
	public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
		String val = get(key);
		return val == null || val.trim().isEmpty() ? null : Enum.valueOf(enumClass, val.trim());
	}

	public void set(String key, String value) throws ConfigValueException {
		findValue(key).setValue(value);
	}

	/**
	 * Sets the value from an enum constant, a number, a boolean, a list or text.
	 */
	public void set(String key, Object value) throws ConfigValueException {
		findValue(key).setValue(value);
	}

	private ConfigValue findValue(String key) throws ConfigValueException {
		ConfigValue cv = getValue(key);
		if (cv == null) {
			throw new ConfigValueException(key, "Unknown configuration value '" + key + "'!");
		}
		return cv;
	}

	/**
	 * Sets values submitted for a section (see ConfigSection.set).
	 */
	public void set(String sectionKey, ConfigValues values, Messages msg) throws ConfigValueException {
		ConfigSection cs = sections.get(sectionKey);
		if (cs == null) {
			throw new ConfigValueException(sectionKey, "Unknown configuration section '" + sectionKey + "'!");
		}
		cs.set(values, msg);
	}

	/**
	 * Validates values submitted for a section (see ConfigSection.validate).
	 */
	public boolean validate(String sectionKey, ConfigValues values, Messages msg) {
		ConfigSection cs = sections.get(sectionKey);
		if (cs == null) {
			msg.addError("Unknown configuration section '" + sectionKey + "'!").addKey(sectionKey);
			return false;
		}
		return cs.validate(this, values, msg);
	}

	/**
	 * Checks the current values of the plain sections and instances (format, required values);
	 * the problems found are logged.
	 */
	public boolean validate() {
		Messages msg = new Messages();
		boolean ret = true;
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				ret &= cs.validateCurrent(msg);
			}
		}
		for (Message m : msg.getMessages()) {
			log.error("invalid configuration: " + m.getMessage());
		}
		return ret;
	}

	/**
	 * Loads the properties file; false when there is no such file.
	 */
	public boolean load(String path) throws IOException, ConfigValueException {
		File f = new File(path);
		if (!f.isFile()) {
			return false;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		}
		load(props);
		return true;
	}

	/**
	 * Loads all values and instances found in props; instances not listed there are removed. A
	 * value not in its format is kept as read, and the first such is thrown at the end unless
	 * errors are ignored.
	 */
	public void load(Properties props) throws ConfigValueException {
		originalProperties = new Properties();
		originalProperties.putAll(props);
		ConfigValueException first = null;
		for (ConfigSection cs : getSections()) {
			if (cs.getSrcTemplate() != null) {
				sections.remove(cs.getKey());
			}
		}
		for (ConfigSection cs : getSections()) {
			try {
				if (cs.isTemplate()) {
					for (String id : parseInstancesList(props, cs.getKey())) {
						ConfigSection instance = addSection(cs.instantiate(templateInstanceKey(cs.getKey(), id), id));
						loadSection(instance, props);
					}
				} else {
					loadSection(cs, props);
				}
			} catch (ConfigValueException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		modificationCount = 0;
		if (first != null && !ignoreErrors) {
			throw first;
		}
	}

	private void loadSection(ConfigSection cs, Properties props) throws ConfigValueException {
		try {
			cs.parseConfig(cs.propertyPrefix(), props);
		} catch (ConfigValueException e) {
			log.warn("configuration value " + e.getKey() + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * The properties last loaded.
	 */
	public Properties getOriginalConfigProperties() {
		Properties ret = new Properties();
		ret.putAll(originalProperties);
		return ret;
	}

	/**
	 * The properties last loaded with the current values over them.
	 */
	public Properties getConfigProperties() {
		Properties ret = getOriginalConfigProperties();
		ret.putAll(makeProperties());
		return ret;
	}

	/**
	 * The current values, set or default, and the instance lists as properties.
	 */
	public Properties makeProperties() {
		Properties ret = new Properties();
		for (ConfigSection cs : sections.values()) {
			if (cs.isTemplate()) {
				ret.setProperty(cs.getKey() + INSTANCES_SUFFIX, Multivalue.make(getInstanceIDs(cs.getKey()), ','));
			} else {
				for (ConfigValue cv : cs.getValues()) {
					ret.setProperty(cs.propertyPrefix() + cv.getKey(), cv.getText());
				}
			}
		}
		return ret;
	}

	/**
	 * Writes the current values as a properties file, section by section with the labels and
	 * descriptions as comments.
	 */
	public boolean save(String path) {
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.ISO_8859_1))) {
			out.write("# " + new Date() + "\r\n");
			for (ConfigSection cs : sections.values()) {
				if (cs.isTemplate()) {
					out.write("\r\n");
					ConfigSection.writeComment(out, cs.getTitle(), messages);
					out.write(ConfigSection.escape(cs.getKey() + INSTANCES_SUFFIX, true) + " = "
							+ ConfigSection.escape(Multivalue.make(getInstanceIDs(cs.getKey()), ','), false) + "\r\n");
					for (ConfigSection instance : getInstances(cs.getKey())) {
						out.write("\r\n");
						ConfigSection.writeComment(out, instance.getKey(), messages);
						instance.write(out, instance.propertyPrefix(), 2, messages);
					}
				} else if (cs.getSrcTemplate() == null) {
					out.write("\r\n");
					ConfigSection.writeComment(out, cs.getTitle(), messages);
					cs.write(out, cs.propertyPrefix(), 2, messages);
				}
			}
			return true;
		} catch (IOException e) {
			log.error("Failed to save configuration to '" + path + "'!", e);
			return false;
		}
	}

	private String text(String s) {
		if (s.startsWith("m:") && messages != null) {
			try {
				return messages.getString(s.substring(2));
			} catch (MissingResourceException e) {
				// the key itself
			}
		}
		return s;
	}

	/**
	 * Gives the values that have no label or description the texts of the messages under their
	 * resource keys (resource key + ".label", ".desc"), and replaces the message keys ("m:...")
	 * of labels and descriptions with their texts, where the messages have them.
	 */
	public void init() {
		if (messages == null) {
			return;
		}
		for (ConfigSection cs : sections.values()) {
			for (ConfigValue cv : cs.getItems()) {
				if (cv.isFieldSet()) {
					cv.setLabel(text(cv.getLabel()));
					continue;
				}
				cv.setLabel(cv.getLabel() != null ? text(cv.getLabel()) : lookup(cv.getResourceKey() + ".label"));
				cv.setDescription(cv.getDescription() != null ? text(cv.getDescription()) : lookup(cv.getResourceKey() + ".desc"));
			}
		}
	}

	private String lookup(String key) {
		try {
			return messages.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public void setMessages(ResourceBundle messages) {
		this.messages = messages;
	}

	public ResourceBundle getMessages() {
		return messages;
	}

	/**
	 * Loading then keeps values not in their format without throwing.
	 */
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	void changed() {
		modificationCount++;
	}

	public boolean isModified() {
		return modificationCount > 0;
	}

	public void setModified(boolean modified) {
		modificationCount = modified ? Math.max(modificationCount, 1) : 0;
	}

	/**
	 * How many changes were made since loading or setModified(false).
	 */
	public int getModificationCount() {
		return modificationCount;
	}
}
