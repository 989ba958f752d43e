/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.data;

public interface DataSet extends DataContainer {

	DataContainer getMetaData();
}
