/*
 * Turns a Restlet request body into FileuploadFields using Commons FileUpload. Each form field
 * becomes a string, unless the optional Config describes that field as an object type; then its
 * text is parsed as JSON. Each file part is stored as its FileItem.
 */
package cz.drabevex.utils;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ObjectValue;
import cz.drabevex.libs.config.ValueType;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.sso.ex.InvalidParamException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.data.MediaType;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileuploadUtils {

	private static final Logger log = LoggerFactory.getLogger(FileuploadUtils.class);

	private FileuploadUtils() {}

	public static FileuploadFields parse(Config form, Representation entity) throws InvalidParamException {
		// no data at all
		if(entity == null) throw new InvalidParamException("Missing multipart-form request body!", "multipart-form");
		FileuploadFields ret = new FileuploadFields();
		// A body of any other media type is not an error: the caller gets a result with no fields
		// and no files.
		if(!MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
			return ret;
		}
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// maximum size that will be stored in memory
		factory.setSizeThreshold(1000240);
		RestletFileUpload upload = new RestletFileUpload(factory);
		List<FileItem> items = null;
		
		try {
			// Part headers are read as UTF-8, so non-ASCII field names and file names decode
			// correctly.
			upload.setHeaderEncoding("utf-8");
			items = upload.parseRepresentation(entity);
		} catch (FileUploadException e) {
			// Parse failures surface as InvalidParamException tagged multipart-form and carrying
			// the underlying message.
			throw new InvalidParamException("Failed to parse multipart-form request body! " + e.getMessage(), "multipart-form");
		}

        for(Iterator<FileItem> it = items.iterator(); it.hasNext();) {
        	FileItem fi = it.next();
	        if(fi.isFormField()) {
	        	if(form != null) {
	        		// try to determine parameter value type to parse it from json
	        		ConfigValue cv = form.getValue(fi.getFieldName());
			        ValueType cvt = cv == null ? null : cv.getType();
			        // Only fields whose configured type is an ObjectValue are decoded from JSON.
			        // Fields unknown to the form, or of other types, stay raw strings.
			        if(cvt instanceof ObjectValue) {
			        	ObjectValue ovt = (ObjectValue) cvt;
			        	
			        	// A multivalue field is decoded with ArrayList as the target class instead
			        	// of ovt.getObjectClass().
			        	if(cv.isMultivalue()) {
			        		@SuppressWarnings("rawtypes")
							Class         valueClass = new ArrayList().getClass();
		        			@SuppressWarnings("unchecked")
							Object oval = JsonUtils.parseObjectValue(fi.getString(), valueClass);
		        			ret.add(fi.getFieldName(), oval);
			        	} else {
				        	Object val    = JsonUtils.parseObjectValue(fi.getString(), ovt.getObjectClass());
				        	ret.add(fi.getFieldName(), val);
			        	}
			        } else {
			        	ret.add(fi.getFieldName(), fi.getString());
			        }
	        	} else {
	        		// Without a form description, every field is kept as its raw string.
	        		ret.add(fi.getFieldName(), fi.getString());	
	        	}
	        } else {
	        	// File parts keep the whole FileItem. Depending on the size threshold set above,
	        	// its content sits in memory or in a temporary file.
	        	ret.add(fi.getFieldName(), fi);
	        }
        }
		return ret;
	}
}
