/*
 * Feeds a stats collector three connects, one disconnect and one API request, then stops it and
 * starts it again on the same directory before reading the history. New connections must sum to 3,
 * API requests to 1 and new auths to 0. The maximum of the connection count must be 3, its peak
 * before the disconnect.
 */
package cz.drabevex.sso.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.sso.services.StatsCollectorService.StatsType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsCollectorServiceTest {

	@TempDir
	Path dir;

	@Test
	void countsEventsAndKeepsThemAcrossRestart() {
		StatsCollectorService stats = new StatsCollectorService();
		stats.start(dir.toString(), 3600, 4, 3600);
		stats.onConnect("127.0.0.1");
		stats.onConnect("127.0.0.1");
		stats.onConnect("127.0.0.1");
		stats.onDisconnect("127.0.0.1");
		stats.onSSORequest();
		stats.stop();

		stats.start(dir.toString(), 3600, 4, 3600);
		try {
			assertEquals(3, total(stats, StatsCollectorService.SSO_CONN_NEW, StatsType.COUNT));
			assertEquals(1, total(stats, StatsCollectorService.SSO_API_REQUESTS, StatsType.COUNT));
			assertEquals(0, total(stats, StatsCollectorService.SSO_AUTH_NEW, StatsType.COUNT));
			assertEquals(3, max(stats, StatsCollectorService.SSO_CONN_COUNT));
		} finally {
			stats.stop();
		}
	}

	private static double total(StatsCollectorService stats, String key, StatsType type) {
		// Each point is a list whose element 1 holds the value as a Double. Summing over all
		// points gives the total across the whole history.
		return points(stats, key, type).stream().mapToDouble(p -> (Double)((List<?>)p).get(1)).sum();
	}

	private static double max(StatsCollectorService stats, String key) {
		return points(stats, key, StatsType.MAX).stream().mapToDouble(p -> (Double)((List<?>)p).get(1)).max().getAsDouble();
	}

	private static List<Object> points(StatsCollectorService stats, String key, StatsType type) {
		List<Object> series = stats.getHistory(key, type).getSeries();
		@SuppressWarnings("unchecked")
		List<Object> points = (List<Object>)series.get(0);
		// Every history read here must hold exactly four points in its first series.
		assertEquals(4, points.size());
		return points;
	}
}
