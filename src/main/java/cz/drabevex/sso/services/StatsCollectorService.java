/*
 * Records SSO activity through Stajistics and turns the recorded history into chart data or JSON.
 * start() sets the library's maximum pool size and loads a manager. It registers the total keys
 * with manual trackers and the event keys with incident trackers, each using a HistoryDataRecorder
 * built from stepCount and stepSeconds. It then loads stored data and schedules autosave. The
 * monitor callbacks keep running totals and push each change to the trackers. getHistory and
 * writeJSON read the session fields stepCount, stepSeconds and t0StartTime plus one field per
 * step, walking from the oldest step to the newest. stop() saves and shuts the manager down.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.stajistics.ChartInfo;
import cz.drabevex.stajistics.HistoryDataRecorder;
import cz.drabevex.stajistics.JSONStatsStore;
import cz.drabevex.stajistics.StatsConfiguration;
import cz.drabevex.stajistics.StatsStore;
import cz.drabevex.stajistics.ValueHistory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stajistics.DefaultStatsManager;
import org.stajistics.Stats;
import org.stajistics.StatsConfigBuilder;
import org.stajistics.StatsProperties;
import org.stajistics.session.StatsSession;
import org.stajistics.session.recorder.DataRecorder;
import org.stajistics.session.recorder.DataRecorderFactory;
import org.stajistics.task.ThreadPoolTaskService;
import org.stajistics.tracker.incident.IncidentTracker;
import org.stajistics.tracker.manual.ManualTracker;

public class StatsCollectorService implements SSOMonitor, ConnectionMonitor {

	private static final Logger log = LoggerFactory.getLogger(StatsCollectorService.class);

	/**
	 * The *_NEW and SSO_API_REQUESTS keys count occurrences, while the *_COUNT keys hold a current
	 * total.
	 */
	public static final String SSO_AUTH_NEW = "sso_auth_new";
	public static final String SSO_CONN_NEW = "sso_conn_new";
	public static final String SSO_AUTH_COUNT = "sso_auth_count";
	public static final String SSO_CONN_COUNT = "sso_conn_count";
	public static final String SSO_API_REQUESTS = "sso_api_requests";

	cz.drabevex.stajistics.StatsService statsService;
	
	/**
	 * Current totals, republished to SSO_AUTH_COUNT and SSO_CONN_COUNT after every change.
	 */
	private int authenticated = 0;
	private int connected = 0;
	private final static JsonFactory jsonFactory = new JsonFactory();

	private static final String PROP_CORE_POOL_SIZE = ThreadPoolTaskService.class.getName() + ".corePoolSize";
	private static final String PROP_MAX_POOL_SIZE = ThreadPoolTaskService.class.getName() + ".maxPoolSize";

	public void start(String storePath, long autoSaveFreqSeconds, final int stepCount, final int stepSeconds) {

		/* overriding the default task threadPool settings */
		Map params = new HashMap();
		int noCPUs = Runtime.getRuntime().availableProcessors();
        // Example: 4 available processors give a max pool size of "5".
        params.put(PROP_MAX_POOL_SIZE, Integer.toString(noCPUs+1));

        StatsProperties.MapStatsProperties statsProperties = new StatsProperties.MapStatsProperties(params);

		StatsProperties.load(statsProperties);

		Stats.loadManager(DefaultStatsManager.createWithDefaults());

		StatsStore store = new JSONStatsStore(storePath);

		StatsConfiguration config = new StatsConfiguration() {

			public void init() {
				// All five keys share this factory, but each call builds a new recorder, so every
				// session keeps its own history.
				DataRecorderFactory drf = new DataRecorderFactory() {
					
					public DataRecorder[] createDataRecorders() {
						return new DataRecorder[] {
								new HistoryDataRecorder(0, stepSeconds, stepCount, true)
						};
					}
				};

				StatsConfigBuilder countConfig = Stats.buildConfig()
						.withTrackerFactory(ManualTracker.FACTORY)
						.withDataRecorderFactory(drf)
						;
				
				StatsConfigBuilder incidentConfig = Stats.buildConfig()
						.withTrackerFactory(IncidentTracker.FACTORY)
						.withDataRecorderFactory(drf)
						;
				
				countConfig.setConfigFor(Stats.newKey(SSO_AUTH_COUNT));
				countConfig.setConfigFor(Stats.newKey(SSO_CONN_COUNT));
				
				incidentConfig.setConfigFor(Stats.newKey(SSO_AUTH_NEW));
				incidentConfig.setConfigFor(Stats.newKey(SSO_CONN_NEW));
				incidentConfig.setConfigFor(Stats.newKey(SSO_API_REQUESTS));
			}
		};
		
		statsService = new cz.drabevex.stajistics.StatsService(config, store);
		statsService.load();
		statsService.scheduleAutoSave(autoSaveFreqSeconds);

		// start the counters from zero
		Stats.getManualTracker(SSO_CONN_COUNT).setValue(0d).commit();
		Stats.getManualTracker(SSO_AUTH_COUNT).setValue(0d).commit();
	}

	public void stop() {
		// The guard lets stop() run even if start() never created the service.
		if (statsService != null) {
			statsService.save();
			statsService.scheduleAutoSave(0);
		}
		Stats.getManager().shutdown();
	}

	public void onAuth(UserInfo userInfo) {
		Stats.incident(SSO_AUTH_NEW);
		authenticated++;
		Stats.getManualTracker(SSO_AUTH_COUNT).setValue(authenticated).commit();
	}
	public void onConnect(String ip) {
		Stats.incident(SSO_CONN_NEW);
		connected++;
		Stats.getManualTracker(SSO_CONN_COUNT).setValue(connected).commit();
		if (log.isTraceEnabled()) {
			log.trace("connected: " + connected);
		}
	}
	
	public void onDisconnect(String ip) {
		// Mirrors onConnect, so connects and disconnects balance the published total.
		connected--;
		Stats.getManualTracker(SSO_CONN_COUNT).setValue(connected).commit();
		if (log.isTraceEnabled()) {
			log.trace("connected: " + connected);
		}
	}
	
	public void onLogout(UserInfo userInfo) {
		authenticated--;
		Stats.getManualTracker(SSO_AUTH_COUNT).setValue(authenticated).commit();
	}
	public void onSSORequest() {
		Stats.incident(SSO_API_REQUESTS);
	}

	public enum StatsType {MIN, MAX, AVG, COUNT, SUM};
	
	/**
	 * Returns one [timeMillis, value] pair per step from oldest to newest, x-axis ticks at regular
	 * step indices, and y-axis ticks scaled to the largest value.
	 */
	public synchronized ChartInfo getHistory(String key, StatsType type) {
		
		boolean fakeChart=false;
		
		StatsSession session = Stats.getSessionManager().getOrCreateSession(Stats.newKey(key));
		long stepCount = getLong(session, "stepCount", 0);
		long stepSeconds = getLong(session, "stepSeconds", 1);
		long currentStepStart = getLong(session, "t0StartTime", 0);
		
		if (log.isTraceEnabled()) {
			log.trace("retrieving stats for key: " + key);
			log.trace("steps: " + stepCount);
			log.trace("step: " + stepSeconds);
			log.trace("t0: " + currentStepStart);
		}
		
		List<Object> history = new ArrayList<Object>((int)stepCount);
		List<Object> ticksX = new ArrayList<Object>((int)stepCount);
		List<Object> ticksY = new ArrayList<Object>(20);
		// Start time in milliseconds of the oldest step. Example: stepCount 60, stepSeconds 60,
		// t0StartTime 1000000 give 1000000000 - 3600000 + 60000 = 996460000, and after 59
		// increments the last point lands exactly on t0StartTime * 1000.
		long t = (currentStepStart * 1000) - (stepCount * stepSeconds * 1000) + (stepSeconds * 1000);

		long tickCount = stepCount;
		// Halves until at most 10. Example: 60 goes to 30, 15, then 7, so tickFreq = 60 / 7 = 8
		// and x ticks fall at i = 59, 56, 48, ..., 0.
		while (tickCount > 10) {
			tickCount /= 2;
		}
		Random rnd = new Random(System.currentTimeMillis());
		// With stepCount 0, tickCount stays 0 and the frequency falls back to 1; the loop then
		// adds no points.
		long tickFreq = tickCount > 0 ? stepCount/tickCount : 1;
		
		// Double.MIN_VALUE is the smallest positive double, so maxValue stays above zero even when
		// every step is 0.
		double maxValue = Double.MIN_VALUE;
		// Index stepCount-1 is the oldest step and 0 is the step starting at t0StartTime.
		for (long i = stepCount-1; i >= 0; i--) {
			List<Object> val = new ArrayList<Object>(2);
			if (i % tickFreq == 0 || i == stepCount - 1) {
				ticksX.add(t);
			}
			val.add(t);
			// Steps with no stored field chart as 0.
			double v = getHistoryValue(session, HistoryDataRecorder.STEP_NAME_FORMAT.format(i), type, 0);
			if (fakeChart) {
				if (t < 1328716800000l && type == StatsType.MAX) v = 9d;
				if (v > 2) v *= (100 + rnd.nextInt(30));
			}
			if (v > maxValue) {
				maxValue = v;
			}
			val.add(v);
			history.add(val);
			t += (stepSeconds * 1000);
		}
		
		computePrettyTicks(ticksY, maxValue);
		
		ChartInfo info = new ChartInfo();
		info.setTicksX(ticksX);
		info.setTicksY(ticksY);
		info.addSeries(history);
		return info;
	}

	/**
	 * Picks the first step size at which the value needs at most 10 steps. Example: maxValue 37
	 * rejects 1 (38) and 2 (19), then accepts 5 (42 / 5 = 8). maxTick = (long)(42 * 1.05) = 44,
	 * giving ticks 0, 5, ..., 40.
	 */
	private void computePrettyTicks(List<Object> ticksY, double maxValue) {
		long divs[] = {1, 2, 5, 10, 25, 50, 
					   100, 250, 
					   500, 1000, 2500, 
					   5000, 10000, 25000, 
					   50000, 100000, 250000, 
					   500000, 1000000, 2500000,
					   5000000, 10000000, 25000000, 
					   50000000, 100000000, 250000000, 
					   500000000
					   };
		int ydiv = 0;
		for (ydiv=0; ydiv < divs.length; ydiv++) {
			if (((long)maxValue + divs[ydiv]) / divs[ydiv] <= 10) break;
		}
		
		long maxTick = (long)((maxValue + divs[ydiv]) * 1.05);
		
		// Emits no more than 11 ticks, stopping at maxTick.
		for (long y=0,i=0; i<=10 && y<=maxTick; y+=divs[ydiv], i++) {
			ticksY.add(y);
		}
	}

	/**
	 * Returns the default unless the field is a Long, so a missing stepSeconds reads as 1.
	 */
	private long getLong(StatsSession session, String fieldName, long defaultValue) {
		long ret = defaultValue;
		Object field = session.getField(fieldName);
		if (field instanceof Long) {
			ret = (Long)field;
		}
		return ret;
	}
	
	private double getHistoryValue(StatsSession session, String fieldName, StatsType type, double defaultValue) {
		double ret = defaultValue;
		Object field = session.getField(fieldName);
		if (field instanceof ValueHistory.Value) {
			ValueHistory.Value val = (ValueHistory.Value)field;
			if (log.isTraceEnabled()) {
				log.trace(session.getKey().getName() + ": " + fieldName + ": " + val.getMax());
			}
			switch (type) {
				case MIN: ret = val.getMin();break;
				// A max that casts to Long.MIN_VALUE is charted as 0 instead of a large negative
				// value.
				case MAX: ret = val.getMax(); if ((long)ret == Long.MIN_VALUE) ret = 0; break;
				case AVG: ret = val.getAverage();break;
				case COUNT: ret = val.getCount();break;
				case SUM: ret = val.getSum();break;
			}
		}
		return ret;
	}

	/**
	 * Returns an empty Value for a missing field, so writeJSON still writes a record for every
	 * step.
	 */
	private ValueHistory.Value getHistoryValue(StatsSession session, String fieldName) {
		Object field = session.getField(fieldName);
		if (field instanceof ValueHistory.Value) {
			return (ValueHistory.Value)field;
		} else {
			return new ValueHistory.Value();
		}
	}


	/**
	 * Keep-alives are not counted in any statistic.
	 */
	@Override
	public void onKeepAlive(String ip) {
	}

	@Override
	public void onHWTokenInfoUpdated(UserInfo userInfo) {
		
	}
	
	@Override
	public void onDynamicGroupChanged(UserInfo userInfo, Optional<DynamicGroup> dynamicGroup) {
		
	}

	/**
	 * Uses the same time axis as getHistory and writes
	 * {"data":[{t,max,avg,min,count},...],"info":{min,max,startT,endT}}. endT is the time of the
	 * last step written. With stepCount 0 the data array is empty, startT equals endT, and min
	 * stays Double.MAX_VALUE.
	 */
	public void writeJSON(String key, OutputStream out) throws IOException {
		StatsSession session = Stats.getSessionManager().getOrCreateSession(Stats.newKey(key));
		long stepCount = getLong(session, "stepCount", 0);
		long stepSeconds = getLong(session, "stepSeconds", 1);
		long currentStepStart = getLong(session, "t0StartTime", 0);

		long t = (currentStepStart * 1000) - (stepCount * stepSeconds * 1000) + (stepSeconds * 1000);

		long tickCount = stepCount;
		while (tickCount > 10) {
			tickCount /= 2;
		}
		
		double maxValue = Double.MIN_VALUE;
		double minValue = Double.MAX_VALUE;
		long startT = t;
		long endT = t;
		// The generator is closed when this block exits, which completes the JSON document on out.
		try(JsonGenerator gen = jsonFactory.createGenerator(out, JsonEncoding.UTF8)) {
			gen.writeStartObject();
			gen.writeArrayFieldStart("data");
			for (long i = stepCount-1; i >= 0; i--) {
				ValueHistory.Value v = getHistoryValue(session, HistoryDataRecorder.STEP_NAME_FORMAT.format(i));
				if (v.getMin() < minValue) minValue = v.getMin();
				if (v.getMax() > maxValue) maxValue = v.getMax();
				writeJSONValue(gen, t, v);
				endT = t;
				t += (stepSeconds * 1000);
			}
			gen.writeEndArray();
			gen.writeObjectFieldStart("info");
			gen.writeNumberField("min", minValue);
			gen.writeNumberField("max", maxValue);
			gen.writeNumberField("startT", startT);
			gen.writeNumberField("endT", endT);
			gen.writeEndObject();
			gen.writeEndObject();
		}
	}
	
	/**
	 * Writes one step as an object whose fields are in the order t, max, avg, min, count.
	 */
	private void writeJSONValue(JsonGenerator gen, long t, ValueHistory.Value v) throws IOException {
		gen.writeStartObject();
		gen.writeNumberField("t", t);
		gen.writeNumberField("max", v.getMax());
		gen.writeNumberField("avg", v.getAverage());
		gen.writeNumberField("min", v.getMin());
		gen.writeNumberField("count", v.getCount());
		gen.writeEndObject();
	}

	@Override
	public void onPing(String ipAddress) {
	}
	
	@Override
	public void onForceDisconnect(String ip) {
	}

}
