/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics;

import org.stajistics.session.recorder.DataRecorderFactory;
import org.stajistics.tracker.TrackerFactory;

public record StatsConfig(TrackerFactory<?> trackerFactory, DataRecorderFactory dataRecorderFactory) {
}
