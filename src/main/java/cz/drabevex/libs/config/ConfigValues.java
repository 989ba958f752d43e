package cz.drabevex.libs.config;

import cz.drabevex.libs.config.json.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Values submitted for one section (a form post, an upgrade), keyed by value key. Values may be
 * text, lists, numbers, booleans, maps or beans. Once bound to a section, keys missing here are
 * read from the section's current values.
 */
public class ConfigValues {

	private final Config config;
	private ConfigSection section;
	private final Map<String, Object> values;

	public ConfigValues(Config config, Map<String, Object> values) {
		this(config, null, values);
	}

	public ConfigValues(Config config, ConfigSection section, Map<String, Object> values) {
		this.config = config;
		this.section = section;
		this.values = values;
	}

	void bind(ConfigSection section) {
		if (this.section == null) {
			this.section = section;
		}
	}

	public Config getConfig() {
		return config;
	}

	boolean contains(String key) {
		return values.containsKey(key);
	}

	/**
	 * The value as given, or the section's current value (a list for multivalues); null if none.
	 */
	public Object getValue(String key) {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		ConfigValue cv = section == null ? null : section.getValue(key);
		return cv == null ? null : cv.getValue();
	}

	private Object require(String key) throws ConfigValueMissingException {
		Object ret = getValue(key);
		if (ret == null) {
			throw new ConfigValueMissingException(key);
		}
		return ret;
	}

	/**
	 * The value in its text form; a list is joined as a Multivalue.
	 */
	public String get(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		Object val = require(key);
		ConfigValue cv = section == null ? null : section.getValue(key);
		if (cv != null) {
			return cv.toText(val);
		}
		if (val instanceof List) {
			List<String> items = new ArrayList<>();
			for (Object o : (List<?>) val) {
				items.add(text(o));
			}
			return Multivalue.make(items, ',');
		}
		return text(val);
	}

	private static String text(Object o) {
		if (o instanceof Map) {
			return JsonUtils.toString(o);
		}
		return o instanceof Enum ? ((Enum<?>) o).name() : String.valueOf(o);
	}

	public boolean getBoolean(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		Object val = require(key);
		if (val instanceof Boolean) {
			return (Boolean) val;
		}
		String s = val.toString().trim();
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s) || s.isEmpty()) {
			return false;
		}
		throw new ConfigValueFormatException(key, "Invalid boolean value '" + s + "'!");
	}

	public int getInt(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		Object val = require(key);
		if (val instanceof Number) {
			return ((Number) val).intValue();
		}
		try {
			return Integer.parseInt(val.toString().trim());
		} catch (NumberFormatException e) {
			throw new ConfigValueFormatException(key, "Invalid number '" + val + "'!");
		}
	}

	/**
	 * The items of a multivalue.
	 */
	public List<String> getValues(String key) throws ConfigValueMissingException {
		Object val = require(key);
		List<String> ret = new ArrayList<>();
		if (val instanceof List) {
			for (Object o : (List<?>) val) {
				ret.add(text(o));
			}
		} else {
			ConfigValue cv = section == null ? null : section.getValue(key);
			ret.addAll(Multivalue.parse(text(val), cv == null ? ',' : cv.getSeparator()));
		}
		return ret;
	}

	/**
	 * The items of an object value (one object or a list of them) as beans.
	 */
	public <T> List<T> getObjects(String key, Class<T> cls) throws ConfigValueFormatException, ConfigValueMissingException {
		Object val = require(key);
		List<?> items;
		if (val instanceof List) {
			items = (List<?>) val;
		} else if (val instanceof String) {
			items = Multivalue.parse((String) val, ',');
		} else {
			items = Collections.singletonList(val);
		}
		List<T> ret = new ArrayList<>(items.size());
		try {
			for (Object o : items) {
				if (cls.isInstance(o)) {
					ret.add(cls.cast(o));
				} else if (o instanceof String) {
					ret.add(JsonUtils.parseObjectValue((String) o, cls));
				} else {
					ret.add(JsonUtils.parseObjectValue(JsonUtils.toString(o), cls));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new ConfigValueFormatException(key, "Invalid object value! " + e.getMessage());
		}
		return ret;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * The given values as {key=value, ...}, secret values as ***.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			ConfigValue cv = section == null ? null : section.getValue(e.getKey());
			sb.append(e.getKey()).append('=').append(cv != null && cv.isSecret() ? "***" : e.getValue());
		}
		return sb.append('}').toString();
	}
}
