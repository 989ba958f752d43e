package cz.drabevex.libs.config;

import cz.drabevex.libs.config.json.JsonUtils;

/**
 * A value holding a JSON object (or, multivalued, a list of them) with the fields of a
 * subschema, read as instances of a bean class.
 */
public class ObjectValue extends ValueType {

	private final ConfigSection subschema;
	private final Class<?> objectClass;

	public ObjectValue(ConfigSection subschema, Class<?> objectClass) {
		this.subschema = subschema;
		this.objectClass = objectClass;
	}

	public Class<?> getObjectClass() {
		return objectClass;
	}

	public ConfigSection getSubschema() {
		return subschema;
	}

	@Override
	protected void checkItem(String item) throws ConfigValueFormatException {
		try {
			JsonUtils.parseObjectValue(item, objectClass);
		} catch (IllegalArgumentException e) {
			throw new ConfigValueFormatException(getKey(), "Invalid object value '" + item + "'! " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "object";
	}
}
