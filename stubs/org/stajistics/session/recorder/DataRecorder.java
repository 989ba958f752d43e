/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.session.recorder;

import java.util.Set;

import org.stajistics.data.DataSet;
import org.stajistics.session.StatsSession;
import org.stajistics.tracker.Tracker;

public interface DataRecorder {

	Set<String> getSupportedFieldNames();

	Object getField(StatsSession session, String name);

	void update(StatsSession session, Tracker tracker, long now);

	void restore(DataSet dataSet);

	void collectData(StatsSession session, DataSet dataSet);

	void clear();
}
