/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

public final class StatsKey {

	private final String name;

	public StatsKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StatsKey && ((StatsKey)o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
