/* Stand-in for the stajistics statistics library (org.stajistics), which no registry here serves: only what the program calls. */
package org.stajistics.data;

public class DefaultDataSet extends DefaultDataContainer implements DataSet {

	private final DataContainer metaData = new DefaultDataContainer();

	@Override
	public DataContainer getMetaData() {
		return metaData;
	}
}
