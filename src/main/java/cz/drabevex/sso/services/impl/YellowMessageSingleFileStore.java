/*
 * Persists yellow messages as one JSON array in "messages.json" under the given directory, using
 * Jackson. load reads the whole array back, or returns null when the file is missing or
 * unreadable. save rewrites the whole file, but only when some message is not yet marked stored or
 * remove was called since the last write. remove only raises that flag.
 */
package cz.drabevex.sso.services.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import cz.drabevex.sso.services.YellowMessageInfo;
import cz.drabevex.sso.services.YellowMessageStore;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YellowMessageSingleFileStore implements YellowMessageStore {

	private static final Logger log = LoggerFactory.getLogger(YellowMessageSingleFileStore.class);
	
	/**
	 * A MappingJsonFactory carries an ObjectMapper. readValueAs and writeObject need one, and fail
	 * with a plain JsonFactory.
	 */
	private static final JsonFactory jsonFactory = new MappingJsonFactory();
	
	private final File filePath;
	
	/**
	 * Set by remove. Cleared after each write attempt, whether or not the write succeeded.
	 */
	private boolean forceSave;

	public YellowMessageSingleFileStore(String messageStorePath) {
		Path path = FileSystems.getDefault().getPath(messageStorePath);
        File dir = path.toFile();
        FileUtils.tryMkdirs(dir);
		filePath = new File(dir, "messages.json");
	}
	
	@Override
	public void save(Collection<YellowMessageInfo> messages) {
		// With no unstored message and no pending removal, nothing is written. After removals, an
		// empty collection is written as an empty array.
		boolean needsSaving = forceSave;
		for (YellowMessageInfo msg : messages) {
			if (!msg.isStored()) {
				needsSaving = true;
				break;
			}
		}
		
		if (needsSaving) {
			// FileOutputStream truncates the file, so the previous contents are fully replaced.
			try (OutputStream out = new FileOutputStream(filePath)) {
		        JsonGenerator gen = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
		        gen.writeObject(messages);
			} catch (IOException e) {
				log.error("Error writing message store '" + filePath.toString() + "'!", e);
			}
			forceSave = false;
		}
	}

	@Override
	public YellowMessageInfo[] load() {
		YellowMessageInfo[] ret = null;
		
		try (InputStream in = new FileInputStream(filePath)) {
			JsonParser parser = jsonFactory.createParser(in);
			ret = parser.readValueAs(YellowMessageInfo[].class);			
		} catch (FileNotFoundException e) {
			// A missing file is normal on the first start and is logged only at debug level.
			log.debug("Message store not loadad '" + filePath.toString() + "' not found.", e);
		} catch (IOException e) {
			log.error("Error reading message store '" + filePath.toString() + "'!", e);
		}
		
		return ret;
	}

	@Override
	public void remove(Collection<YellowMessageInfo> messages) {
		forceSave = true;
	}

}
