/*
 * Settings that can be changed: values are set per key or copied from other settings, keys reset
 * singly or all together, modified keys listed, and changes persisted by store, which may throw
 * IOException.
 */
package com.liferay.portal.kernel.settings;

import java.io.IOException;
import java.util.Collection;

public interface ModifiableSettings extends Settings {

	public Collection<String> getModifiedKeys();

	public void reset();

	public void reset(String key);

	public ModifiableSettings setValue(String key, String value);

	public ModifiableSettings setValues(ModifiableSettings settings);

	public ModifiableSettings setValues(String key, String[] values);

	public void store() throws IOException;

}
