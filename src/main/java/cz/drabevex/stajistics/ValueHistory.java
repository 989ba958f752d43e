/*
 * Keeps a ring buffer of per-step statistics (min, max, sum, count, last value) over fixed-length
 * time steps counted in seconds from startTime. addValue first calls seekStep, which moves the
 * current slot t0 forward one slot per elapsed step and clears each slot it enters, and then
 * records the sample in slot t0. Readers address slots by relative step id, where 0 is the current
 * step and larger ids go back in time. t0 and t0StartTime are shared by seekStep and valueAt, so
 * setT0 and setCurrentStepStartTime must be given matching values.
 */
package cz.drabevex.stajistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueHistory {

	private static final Logger log = LoggerFactory.getLogger(ValueHistory.class);

	private final long startTime;
	private final int stepSeconds;
	private Value[] steps;
	/**
	 * Index in steps of the slot for the current step.
	 */
	private int t0;
	/**
	 * An offset from startTime, not an absolute time, because stepStart subtracts startTime.
	 */
	private long t0StartTime;
	private boolean keepLastValue = false;

	public ValueHistory(long startTime, int stepSeconds, int stepCount) {
		this.startTime = startTime;
		this.stepSeconds = stepSeconds;
		steps = new Value[stepCount];
		for (int i = 0; i < stepCount; i++) {
			steps[i] = new Value();
		}
		clear();
	}

	public int getStepCount() {
		return steps.length;
	}

	public Value valueAt(int relativeStepId) {
		// Valid ids run from 0 to length-1. For example, with 5 slots, t0 1 and id 3, the index is
		// (1+5-3)%5 = 3.
		int idx = (t0 + steps.length - relativeStepId) % steps.length;
		if (log.isTraceEnabled())
			log.trace("idx: " + idx + " len: " + steps.length);
		return steps[idx];
	}
	
	public double getMin(int relativeStepId) {
		return valueAt(relativeStepId).getMin();
	}

	public double getMax(int relativeStepId) {
		return valueAt(relativeStepId).getMax();
	}

	public double getAverage(int relativeStepId) {
		return valueAt(relativeStepId).getAverage();
	}

	public double getLast(int relativeStepId) {
		return valueAt(relativeStepId).getLast();
	}

	public double getSum(int relativeStepId) {
		return valueAt(relativeStepId).getSum();
	}

	public long getCount(int relativeStepId) {
		return valueAt(relativeStepId).getCount();
	}

	public int getStepSeconds() {
		return stepSeconds;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getCurrentStepStartTime() {
		return t0StartTime;
	}

	public final void clear() {
		t0 = 0;
		// Restarts the current step at the wall-clock step boundary, so a later seekStep measures
		// elapsed steps from now.
		t0StartTime = stepStart(System.currentTimeMillis() / 1000L);
		for (Value val : steps) {
			val.clear();
		}
	}

	public void addValue(long nowSeconds, double value) {
		seekStep(nowSeconds);
		steps[t0].update(value);
	}

	public void update() {
		seekStep(System.currentTimeMillis() / 1000L);
	}

	private void seekStep(long nowSeconds) {
		final long stepStartTime = stepStart(nowSeconds);
		// For example, t0StartTime 120, now 300 and 60-second steps give 3 steps to skip. The
		// count is capped at the slot count, because one full lap already clears every slot.
		int skipSteps = (int)Math.min((stepStartTime - t0StartTime) / stepSeconds, steps.length);
		// Read before the loop clears any slot, so the value carried forward comes from the step
		// being left.
		final double lastValue = steps[t0].lastValue;
		while (skipSteps > 0) {
			t0 = (t0 + 1) % steps.length;
			steps[t0].clear();
			if (keepLastValue) {
				steps[t0].update(lastValue);
				// The carried value sets last, min and max but counts as no sample, so getAverage
				// still reports 0.
				steps[t0].valueCount--;
			}
			skipSteps--;
		}
		t0StartTime = stepStartTime;
	}

	private long stepStart(long timeStampSeconds) {
		// For example, startTime 100, step 60 and timestamp 250 give (150/60)*60 = 120.
		return ((timeStampSeconds - startTime) / stepSeconds) * stepSeconds;
	}

	public Value[] getSteps() {
		return steps;
	}

	public void setCurrentStepStartTime(long currentStepStartTime) {
		this.t0StartTime = currentStepStartTime;
	}

	public int getT0() {
		return t0;
	}

	public void setT0(int t0) {
		this.t0 = t0;
	}

	public void setKeepLastValue(boolean keepLastValue) {
		this.keepLastValue = keepLastValue;
	}
	
	static public class Value {

		double valueMin;
		double valueMax;
		double valueSum;
		double lastValue;
		long valueCount;

		public Value() {
			clear();
		}

		void update(double val) {
			// A slot holding only a carried-forward value (count 0) is reset before
			// its first real sample, so that value drops out of min, max and sum.
			if (valueCount == 0) {
				clear();
			}
			if (val > valueMax) {
				valueMax = val;
			}
			if (val < valueMin) {
				valueMin = val;
			}
			valueSum += val;
			valueCount++;
			lastValue = val;
		}

		final void clear() {
			// Extreme sentinels make the first update replace both min and max.
			valueMin = Double.MAX_VALUE;
			valueMax = -Double.MAX_VALUE;
			valueSum = 0;
			valueCount = 0;
			lastValue = 0;
		}

		public double getMin() {
			return valueMin;
		}

		public double getMax() {
			return valueMax;
		}

		public double getSum() {
			return valueSum;
		}

		public double getLast() {
			return lastValue;
		}

		public long getCount() {
			return valueCount;
		}

		public double getAverage() {
			// An empty step reports 0 rather than dividing by zero.
			if (valueCount > 0) {
				return valueSum / valueCount;
			}
			else {
				return 0;
			}
		}

		@Override
		public String toString() {
			return String.format("{ min: %3.1g avg: %3.1g max: %3.1g count: %d }", getMin(), getAverage(), getMax(),
					getCount());
		}
	}
}
