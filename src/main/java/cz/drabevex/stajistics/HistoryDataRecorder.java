/*
 * DataRecorder for stajistics sessions that keeps tracker values in a ValueHistory of fixed-length
 * time steps. Each update adds the tracker's current value to the step holding the given time.
 * getField exposes step n back as field "t-n", plus four fields with the history's settings.
 * collectData hands the whole ValueHistory over under "data", and restore rebuilds a new history
 * from the map form of that data after it is loaded. keepLastValue lives on the recorder, so it
 * survives a restore.
 */
package cz.drabevex.stajistics;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stajistics.data.DataSet;
import org.stajistics.session.StatsSession;
import org.stajistics.session.recorder.DataRecorder;
import org.stajistics.session.recorder.DataRecorderFactory;
import org.stajistics.tracker.Tracker;

public class HistoryDataRecorder implements DataRecorder {

	private static final Logger log = LoggerFactory.getLogger(HistoryDataRecorder.class);

	/**
	 * Names of the settings fields, served next to the step fields by getField and
	 * getSupportedFieldNames.
	 */
	public static final String FLD_T0_START_TIME = "t0StartTime";
	public static final String FLD_START_TIME = "startTime";
	public static final String FLD_STEP_SECONDS = "stepSeconds";
	public static final String FLD_STEP_COUNT = "stepCount";

	/**
	 * Default recorders cover 24 steps of 3600 seconds counted from time 0, without carrying the
	 * last value into new steps.
	 */
	public static final HistoryDataRecorderFactory FACTORY = new HistoryDataRecorderFactory();

	/**
	 * Not final because restore replaces the whole history.
	 */
	private ValueHistory valueHistory;
	/**
	 * Kept here so restore can apply it to the rebuilt history.
	 */
	private final boolean keepLastValue;

	/**
	 * "t-" is a literal prefix, so step 3 formats as "t-3" and "t-3" parses back to 3.
	 */
	public static final DecimalFormat STEP_NAME_FORMAT = new DecimalFormat("t-0");

	public HistoryDataRecorder(long startTime, int stepSeconds, int stepCount, boolean keepLastValue) {
		this.keepLastValue = keepLastValue;
		valueHistory = new ValueHistory(startTime, stepSeconds, stepCount);
		valueHistory.setKeepLastValue(keepLastValue);
	}

	@Override
	public Set<String> getSupportedFieldNames() {

		final int stepCount = valueHistory.getStepCount();
		// Capacity covers the step names plus the four fixed names.
		final Set<String> result = new HashSet<>(stepCount + 5);

		for (int i = 0; i < stepCount; i++) {
			result.add(historyFieldName(i));
		}

		result.add(FLD_STEP_COUNT);
		result.add(FLD_STEP_SECONDS);
		result.add(FLD_START_TIME);
		result.add(FLD_T0_START_TIME);

		return Collections.unmodifiableSet(result);
	}

	@Override
	public Object getField(StatsSession session, String name) {
		try {
			// Step names are tried first and answered with the Value that many steps back, where
			// t-0 is the current step; a name that doesn't parse goes on to the fixed fields.
			int step = historyFieldId(name);
			if (log.isTraceEnabled())
				log.trace(session.getKey().getName() + ": get history value for " + name + " step: " + step);
			return valueHistory.valueAt(step);
		}
		catch (ParseException ex) {
			// not a step field name, fall through to the other fields
		}

		if (name.equals(FLD_STEP_COUNT)) {
			return Long.valueOf(valueHistory.getStepCount());
		}

		if (name.equals(FLD_STEP_SECONDS)) {
			return Long.valueOf(valueHistory.getStepSeconds());
		}

		if (name.equals(FLD_START_TIME)) {
			return Long.valueOf(valueHistory.getStartTime());
		}

		// Rolls the history to the present before reading, so the result is the start of the step
		// holding now, not of the last step written.
		if (name.equals(FLD_T0_START_TIME)) {
			valueHistory.update();
			return Long.valueOf(valueHistory.getCurrentStepStartTime());
		}
		// Unknown names give null.
		return null;
	}

	@Override
	public void update(StatsSession session, Tracker tracker, long now) {
		// -1 means no timestamp was given, so the wall clock is used.
		if (now == -1) {
			now = System.currentTimeMillis();
		}
		// Milliseconds become whole seconds, the unit ValueHistory works in.
		valueHistory.addValue(now / 1000L, tracker.getValue());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restore(DataSet dataSet) {
		// Expects "data" to be a map of settings plus a "steps" list of per-step maps. The Number
		// casts accept whatever boxed numeric type the map holds. A missing setting throws out of
		// restore before the current history is replaced.
		Map<String, Object> data = (Map<String, Object>)dataSet.getField("data");
		long currentStepStartTime = ((Number)data.get("currentStepStartTime")).longValue();
		int stepCount = ((Number)data.get("stepCount")).intValue();
		int stepSeconds = ((Number)data.get("stepSeconds")).intValue();
		long startTime = ((Number)data.get("startTime")).longValue();
		int t0 = ((Number)data.get("t0")).intValue();

		try {
			// From here, failures are only logged; slots copied before the failure stay in the new
			// history.
			valueHistory = new ValueHistory(startTime, stepSeconds, stepCount);
			valueHistory.setKeepLastValue(keepLastValue);
			valueHistory.setCurrentStepStartTime(currentStepStartTime);
			valueHistory.setT0(t0);
			ArrayList<Object> stepList = (ArrayList<Object>)data.get("steps");
			ValueHistory.Value[] steps = valueHistory.getSteps();
			// Stored entry i goes into slot i, so the list needs at least stepCount entries. t0
			// was set above, so the slots keep their order relative to the current step.
			for (int i = 0; i < steps.length; i++) {
				Map<String, Object> v = (Map<String, Object>)stepList.get(i);
				double min = ((Number)v.get("min")).doubleValue();
				double max = ((Number)v.get("max")).doubleValue();
				double sum = ((Number)v.get("sum")).doubleValue();
				double last = ((Number)v.get("last")).doubleValue();
				long count = ((Number)v.get("count")).longValue();
				steps[i].valueMin = min;
				steps[i].valueMax = max;
				steps[i].valueSum = sum;
				steps[i].lastValue = last;
				steps[i].valueCount = count;
			}
		}
		catch (Exception e) {
			log.error("error restoring valueHistory", e);
		}
	}

	@Override
	public void collectData(StatsSession session, DataSet dataSet) {
		// Stores the live ValueHistory itself for serialization.
		dataSet.setField("data", valueHistory);
	}

	@Override
	public void clear() {
		valueHistory.clear();
	}

	private String historyFieldName(int id) {
		return STEP_NAME_FORMAT.format(id);
	}

	private int historyFieldId(String name) throws ParseException {

		return STEP_NAME_FORMAT.parse(name).intValue();
	}

	static class HistoryDataRecorderFactory implements DataRecorderFactory {

		@Override
		public DataRecorder[] createDataRecorders() {
			// Same defaults as described for FACTORY: 24 hourly steps from time 0, last value not
			// kept.
			return new DataRecorder[] { new HistoryDataRecorder(0, 3600, 24, false) };
		}
	}

}
