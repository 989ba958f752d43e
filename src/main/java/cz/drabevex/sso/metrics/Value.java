/*
 * Immutable sample of a metric at time t, holding how many measurements it covers and their
 * minimum, average and maximum; the four-argument constructor sets the count to one.
 */
package cz.drabevex.sso.metrics;

public class Value {
	private final long t;
	private final long count;
	private final double min;
	private final double avg;
	private final double max;
	
	public Value(long t, long count, double min, double avg, double max) {
		this.t=t;
		this.count = count;
		this.min = min;
		this.avg = avg;
		this.max = max;
	}
	
	public Value(long t, double min, double avg, double max) {
		this(t,1,min,avg,max);
	}

	public double getMin() {
		return min;
	}
	public double getAvg() {
		return avg;
	}
	public double getMax() {
		return max;
	}

	public long getT() {
		return t;
	}

	public long getCount() {
		return count;
	}
}
