package cz.drabevex.sso.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Space of the file system holding a path, in bytes: "total", "free" and "usable".
 */
public class FileSystemGaugeSet implements MetricSet {

	private final FileStore store;

	public FileSystemGaugeSet(Path basePath) throws IOException {
		this.store = Files.getFileStore(basePath);
	}

	@Override
	public Map<String, Metric> getMetrics() {
		Map<String, Metric> gauges = new HashMap<>();
		gauges.put("total", gauge(FileStore::getTotalSpace));
		gauges.put("free", gauge(FileStore::getUnallocatedSpace));
		gauges.put("usable", gauge(FileStore::getUsableSpace));
		return gauges;
	}

	private interface Space {
		long of(FileStore store) throws IOException;
	}

	private Gauge<Long> gauge(Space space) {
		return () -> {
			try {
				return space.of(store);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
}
