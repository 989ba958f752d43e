/*
 * Copies fields between a stajistics DataContainer and a plain map; JSONStatsStore uses
 * mapToDataContainer to refill data sets read back from JSON.
 */
package cz.drabevex.stajistics;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.stajistics.data.DataContainer;

public final class DataContainerUtils {
	private DataContainerUtils() {
	}

	public static Map<String, Object> dataContainerToMap(DataContainer data) {
		// A TreeMap returns the fields in sorted name order.
		final TreeMap<String, Object> map = new TreeMap<>();
		@SuppressWarnings("unchecked")
		Set<String> fieldNames = data.getFieldNames();
		for (String field : fieldNames) {
			Object val = data.getField(field);
			map.put(field, val);
		}
		return map;
	}

	public static void mapToDataContainer(Map<String, Object> map, DataContainer data) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			final String key = entry.getKey();
			final Object val = entry.getValue();
			// Integer values are widened to Long, so a whole number read back as Integer 5 is
			// stored as 5L; every other value goes in unchanged.
			if (val instanceof Integer) {
				data.setField(key, Long.valueOf(((Integer)val).longValue()));
			}
			else {
				data.setField(key, val);
			}
		}
	}
}
