/*
 * Records metrics from the shared Metrics registry into an RRD file and serves stored series as
 * JSON. The constructor starts a reporter that samples once per second. writeJSON asks the
 * reporter for one key's data inside a single JSON object, and stop closes the reporter.
 */
package cz.drabevex.sso.services.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.metrics.RrdReporter;
import cz.drabevex.sso.services.StatsService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.rrd4j.core.RrdNioBackendFactory;

/**
 * <p>Stats service using RRD4J library
 * 
 */
public class RrdStatsService implements StatsService {

	private static final JsonFactory jsonFactory = new JsonFactory();
	
	private RrdReporter reporter;
	
	/**
	 * The sync period is set on the RrdNioBackendFactory class, so it applies to every NIO-backed
	 * RRD in the process, not just this file.
	 */
	public RrdStatsService(File rrdPath) throws IOException {
		
		// setup syncing
		RrdNioBackendFactory.setSyncPeriod(10);
		
		// init reporter
		
		reporter = RrdReporter.forRegistry(Metrics.instance())
			.withRrdFile(rrdPath)
			.build();
		
		// start listening...
		reporter.start(1, TimeUnit.SECONDS);
	}

	@Override
	public void stop() {
		if (reporter != null) {
			reporter.close();
		}
	}

	@Override
	public void writeJSON(final String key, final int steps, final OutputStream out) throws IOException, InvalidParamException {
		
		// Closing the generator flushes it and, under Jackson's default auto-close setting, also
		// closes out, so the caller cannot write more to that stream afterwards.
		try (JsonGenerator gen = jsonFactory.createGenerator(out, JsonEncoding.UTF8)) {
			gen.writeStartObject();
			reporter.writeJSON(key, steps, gen, "data", "info");
			gen.writeEndObject();
		}
		
	}

}
