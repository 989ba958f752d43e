package cz.drabevex.stajistics;

import java.util.Map;

import org.stajistics.data.DataSet;

/**
 * One session's data set and its metadata as plain maps, the form JSONStatsStore writes and reads.
 */
public class StatsData {

	private Map<String, Object> data;
	private Map<String, Object> metaData;

	public StatsData() {
	}

	public StatsData(DataSet dataSet) {
		data = DataContainerUtils.dataContainerToMap(dataSet);
		metaData = DataContainerUtils.dataContainerToMap(dataSet.getMetaData());
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getMetaData() {
		return metaData;
	}

	public void setMetaData(Map<String, Object> metaData) {
		this.metaData = metaData;
	}
}
