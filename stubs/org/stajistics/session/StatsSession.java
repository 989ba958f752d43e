/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.session;

import org.stajistics.StatsKey;
import org.stajistics.data.DataSet;
import org.stajistics.data.DefaultDataSet;
import org.stajistics.session.recorder.DataRecorder;
import org.stajistics.tracker.Tracker;

/**
 * Holds the data of one key in its data recorders, which trackers update.
 */
public class StatsSession {

	private final StatsKey key;
	private final DataRecorder[] dataRecorders;

	public StatsSession(StatsKey key, DataRecorder[] dataRecorders) {
		this.key = key;
		this.dataRecorders = dataRecorders;
	}

	public StatsKey getKey() {
		return key;
	}

	public synchronized void update(Tracker tracker, long now) {
		for (DataRecorder recorder : dataRecorders) {
			recorder.update(this, tracker, now);
		}
	}

	/**
	 * The first non-null value that a recorder gives for the field, or null.
	 */
	public synchronized Object getField(String name) {
		for (DataRecorder recorder : dataRecorders) {
			Object value = recorder.getField(this, name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public synchronized DataSet collectData() {
		DataSet dataSet = new DefaultDataSet();
		for (DataRecorder recorder : dataRecorders) {
			recorder.collectData(this, dataSet);
		}
		return dataSet;
	}

	public synchronized void restore(DataSet dataSet) {
		for (DataRecorder recorder : dataRecorders) {
			recorder.restore(dataSet);
		}
	}
}
