/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import java.util.HashMap;
import java.util.Map;

/**
 * Library-wide properties; the ones loaded last are read by the parts built afterwards.
 */
public abstract class StatsProperties {

	private static StatsProperties current = new MapStatsProperties(new HashMap<String, Object>());

	public static synchronized void load(StatsProperties properties) {
		current = properties;
	}

	public static synchronized int getIntegerProperty(String name, int defaultValue) {
		Object value = current.getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.toString());
	}

	protected abstract Object getProperty(String name);

	public static class MapStatsProperties extends StatsProperties {

		private final Map<String, ?> properties;

		public MapStatsProperties(Map<String, ?> properties) {
			this.properties = properties;
		}

		@Override
		protected Object getProperty(String name) {
			return properties.get(name);
		}
	}
}
