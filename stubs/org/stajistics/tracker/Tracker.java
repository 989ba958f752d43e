/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.tracker;

public interface Tracker {

	/**
	 * The value this tracker last committed to its session.
	 */
	double getValue();
}
