/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.data;

import java.util.Set;

public interface DataContainer {

	Set<String> getFieldNames();

	Object getField(String name);

	void setField(String name, Object value);
}
