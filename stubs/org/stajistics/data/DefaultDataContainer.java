/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultDataContainer implements DataContainer {

	private final Map<String, Object> fields = new HashMap<>();

	@Override
	public Set<String> getFieldNames() {
		return fields.keySet();
	}

	@Override
	public Object getField(String name) {
		return fields.get(name);
	}

	@Override
	public void setField(String name, Object value) {
		fields.put(name, value);
	}
}
