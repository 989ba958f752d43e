/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.stajistics.StatsConfig;
import org.stajistics.StatsConfigManager;
import org.stajistics.StatsKey;
import org.stajistics.session.recorder.DataRecorder;

public class StatsSessionManager {

	private final StatsConfigManager configManager;
	private final Map<StatsKey, StatsSession> sessions = new ConcurrentHashMap<>();

	public StatsSessionManager(StatsConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * A new session gets the recorders of its key's config; a key without config records nothing.
	 */
	public StatsSession getOrCreateSession(StatsKey key) {
		return sessions.computeIfAbsent(key, k -> {
			StatsConfig config = configManager.getConfig(k);
			DataRecorder[] recorders = config == null || config.dataRecorderFactory() == null
					? new DataRecorder[0] : config.dataRecorderFactory().createDataRecorders();
			return new StatsSession(k, recorders);
		});
	}
}
