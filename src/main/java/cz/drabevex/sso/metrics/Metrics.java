/*
 * Holds one process-wide metric registry, built when the class loads with JVM memory gauges under
 * "jvm" and the API metrics under an empty prefix.
 */
package cz.drabevex.sso.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Metrics {

	final static Logger log = LoggerFactory.getLogger(Metrics.class);

	private static MetricRegistry metrics = create();

	private static MetricRegistry create() {
		MetricRegistry ret = new MetricRegistry();
		ret.register("jvm", new MemoryUsageGaugeSet(ManagementFactory.getMemoryMXBean(), Collections.EMPTY_LIST));
		ret.register("", new ApiGaugeSet());
		return ret;
	}

	public static void init(Path basePath) {
		try {
			// Skips registration when any name already starts with "fs.app.", so calling init
			// again does not fail on duplicate names; a failure to build or register the gauge set
			// is only logged.
			var fsNotRegistered = !metrics.getNames().stream().filter(name -> name.startsWith("fs.app.")).findFirst().isPresent();
			if(fsNotRegistered) {
				metrics.register("fs.app", new FileSystemGaugeSet(basePath));
			}
		} catch (IOException | IllegalArgumentException e) {
			log.error("Failed to initialize filesystem gauge set for '" + basePath + "'", e);
		}
	}

	public static MetricRegistry instance() {
		return metrics;
	}

	private Metrics() {
		//utility class
	}

}
