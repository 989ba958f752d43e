/*
 * Holds the parsed parts of a multipart form in two maps sorted by field name, one for form values
 * and one for uploaded files. A repeated field name overwrites the earlier entry, and the getters
 * return the live maps.
 */
package cz.drabevex.utils;

import cz.drabevex.libs.config.ConfigValueMissingException;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;

public class FileuploadFields {

	private final Map<String, Object> fields = new TreeMap<String, Object>();
	private final Map<String, FileItem> files = new TreeMap<String, FileItem>();

	public void add(String fieldName, String value) {
		fields.put(fieldName, value);
	}

	public void add(String fieldName, Object       value) {
		fields.put(fieldName, value);
	}

	public void add(String fieldName, FileItem fi) {
		files.put(fieldName, fi);
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public Map<String, FileItem> getFiles() {
		return files;
	}

	/**
	 * Unlike the map getters, this reports a missing file by throwing ConfigValueMissingException
	 * with the field name rather than returning null.
	 */
	public FileItem getFile(String fieldName) throws ConfigValueMissingException {
		FileItem ret = files.get(fieldName);
		if(ret == null) throw new ConfigValueMissingException(fieldName);
		return ret;
	}

}
