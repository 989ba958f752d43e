/*
 * Each configuration value keeps its text in a ValueType subclass, which also defines the format
 * and the allowed options. set checks the text item by item, through items, check and the
 * subclass's checkItem, then stores it and tells the owning ConfigValue it changed; load stores
 * text without checking or notifying. get falls back to the default and then to an empty string.
 * copy yields an unowned, unset type that keeps the default and any subclass fields.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Type of a configuration value; it also holds the value in its text form (as written to the
 * properties file), or null while the default applies.
 */
public abstract class ValueType implements Cloneable {

	/**
	 * Package-private so the owning ConfigValue can set it; while it is null, values are not split
	 * as multivalues, no change is reported and getKey returns null.
	 */
	ConfigValue owner;
	private String value;
	private String defaultValue;

	/**
	 * Sets the value from its text form.
	 */
	public void set(String value) throws ConfigValueFormatException {
		// Checking before assigning means a text that fails leaves the old value in place.
		check(value);
		// Only a real change notifies the owner; set(null) passes the check and returns the value
		// to its default.
		if (!Objects.equals(this.value, value)) {
			this.value = value;
			if (owner != null) {
				owner.changed();
			}
		}
	}

	void load(String value) {
		this.value = value;
	}

	String get() {
		if (value != null) {
			return value;
		}
		return defaultValue != null ? defaultValue : "";
	}

	void setDefault(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	String getDefault() {
		return defaultValue;
	}

	List<String> items(String text) {
		if (owner != null && owner.isMultivalue()) {
			return Multivalue.parse(text, owner.getSeparator());
		}
		// A single value gives one item, or none when it is null or empty, so an empty value never
		// reaches checkItem.
		return text == null || text.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(text);
	}

	void check(String text) throws ConfigValueFormatException {
		for (String item : items(text)) {
			// Empty items of a multivalue, as in "1,,2", are skipped, so an empty item passes even
			// for an int type.
			if (!item.isEmpty()) {
				checkItem(item);
			}
		}
	}

	String getKey() {
		return owner == null ? null : owner.getKey();
	}

	/**
	 * Throws when one (non-empty) item is not in this type's format.
	 */
	protected void checkItem(String item) throws ConfigValueFormatException {
	}

	/**
	 * The values allowed, or null when any value of the format is.
	 */
	public List<String> getOptions() {
		return null;
	}

	/**
	 * The type's name in the form definition.
	 */
	public abstract String getName();

	ValueType copy() {
		try {
			// clone is shallow, so subclass fields such as the enum class are shared; owner and
			// value are cleared so that the copy starts unowned with only its default.
			ValueType ret = (ValueType) clone();
			ret.owner = null;
			ret.value = null;
			return ret;
		} catch (CloneNotSupportedException e) {
			// clone only throws this for a class that is not Cloneable, and ValueType implements
			// Cloneable.
			throw new IllegalStateException(e);
		}
	}

	static class StringType extends ValueType {

		StringType(String defaultValue) {
			setDefault(defaultValue);
		}

		@Override
		public String getName() {
			return "string";
		}
	}

	static class IntType extends ValueType {

		IntType(int defaultValue) {
			setDefault(Integer.toString(defaultValue));
		}

		@Override
		protected void checkItem(String item) throws ConfigValueFormatException {
			try {
				// Spaces around the number are allowed, so " 42 " passes; "4.2" or a number beyond
				// int range fails.
				Integer.parseInt(item.trim());
			} catch (NumberFormatException e) {
				throw new ConfigValueFormatException(getKey(), "Invalid number '" + item + "'!");
			}
		}

		@Override
		public String getName() {
			return "int";
		}
	}

	static class BooleanType extends ValueType {

		BooleanType(boolean defaultValue) {
			setDefault(Boolean.toString(defaultValue));
		}

		@Override
		protected void checkItem(String item) throws ConfigValueFormatException {
			// Accepts true or false in any case, with spaces around them.
			if (!"true".equalsIgnoreCase(item.trim()) && !"false".equalsIgnoreCase(item.trim())) {
				throw new ConfigValueFormatException(getKey(), "Invalid boolean value '" + item + "'!");
			}
		}

		@Override
		public String getName() {
			return "boolean";
		}
	}

	static class EnumType extends ValueType {

		private final Class<? extends Enum<?>> enumClass;

		EnumType(Class<? extends Enum<?>> enumClass, Enum<?> defaultValue) {
			this.enumClass = enumClass;
			// The default is stored as the constant's name, the same form that getOptions lists.
			setDefault(defaultValue == null ? null : defaultValue.name());
		}

		@Override
		public List<String> getOptions() {
			List<String> ret = new ArrayList<>();
			for (Enum<?> e : enumClass.getEnumConstants()) {
				ret.add(e.name());
			}
			return ret;
		}

		@Override
		public String getName() {
			return "enum";
		}
	}
}
