/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsConfigManager {

	private final Map<StatsKey, StatsConfig> configs = new ConcurrentHashMap<>();

	public Map<StatsKey, StatsConfig> getConfigs() {
		return configs;
	}

	public StatsConfig getConfig(StatsKey key) {
		return configs.get(key);
	}

	void setConfig(StatsKey key, StatsConfig config) {
		configs.put(key, config);
	}
}
