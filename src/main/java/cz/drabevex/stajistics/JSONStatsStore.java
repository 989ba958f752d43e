/*
 * Persists each configured stajistics session as a JSON file named after its key under a base
 * directory, and reads those files back into the sessions. save collects each session's DataSet
 * and writes it wrapped in StatsData. load reads a StatsData, copies its data and meta-data maps
 * into a fresh DefaultDataSet through DataContainerUtils, and passes that to the session's
 * restore. Both walk the config manager's keys, creating any session that doesn't exist yet.
 * Errors are logged per session, so one bad file doesn't stop the others.
 */
package cz.drabevex.stajistics;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stajistics.Stats;
import org.stajistics.StatsConfigManager;
import org.stajistics.StatsKey;
import org.stajistics.data.DataSet;
import org.stajistics.data.DefaultDataSet;
import org.stajistics.session.StatsSession;
import org.stajistics.tracker.TrackerLocator;

public class JSONStatsStore implements StatsStore {
    
    private static final Logger log = LoggerFactory.getLogger(JSONStatsStore.class) ;
	    
    private static final String SESSION_FILE_EXTENSION = ".json";
    private final String basePath;
    /**
     * One mapper is shared by all instances, and each constructor disables failing on
     * property-less beans, so such objects serialize as {}.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    public JSONStatsStore(String basePath) {
        this.basePath = basePath;
        mapper.disable( SerializationFeature.FAIL_ON_EMPTY_BEANS );
    }

	@Override
	public void save(StatsConfigManager configManager, TrackerLocator trackerLocator) {
		
        File path = new File(basePath);
        // A failed directory creation is only logged; the file writes below then fail and are
        // logged one by one.
        if (!path.exists()) {
        	if (!path.mkdirs())
        		log.warn("Error creating directory " + basePath + "!");
        }
		Set<StatsKey> keys = configManager.getConfigs().keySet();
		for (StatsKey key : keys) {
			StatsSession session = Stats.getSessionManager().getOrCreateSession(key);
			saveSession(session);
		}
	}

	private void saveSession(StatsSession session) {
		OutputStream os = null;
        try  
        {
            DataSet dataSet = session.collectData();
            // An existing file for the session is overwritten.
            File statsFile = fileNameFor(session);
            os =new FileOutputStream(statsFile);
            mapper.writeValue(os, new StatsData(dataSet));
        } catch (JsonGenerationException e) {
        	log.error("error saving stats session", e);
        } catch (JsonMappingException e) {
        	log.error("error saving stats session", e);
        } catch (IOException e) {
        	log.error("error saving stats session", e);
        } finally {
        	// The stream is closed even after a failure; errors while closing are ignored.
        	try {
        		if (os != null)
        			os.close();
        	} catch (IOException ignore) { }
        }
	}

	@Override
	public void load(StatsConfigManager configManager, TrackerLocator trackerLocator) {
		Set<StatsKey> keys = configManager.getConfigs().keySet();
		for (StatsKey key : keys) {
			StatsSession session = Stats.getSessionManager().getOrCreateSession(key);
			loadSession(session);
		}
	}

	private void loadSession(StatsSession session) {
		InputStream is = null;
		File statsFile = fileNameFor(session);
		try {
			is = new FileInputStream(statsFile);
			// Numbers come back in whatever boxed type the reader chose, which mapToDataContainer
			// widens from Integer to Long.
			StatsData data = mapper.readValue(is, new TypeReference<StatsData>() {});
			DataSet dataSet = new DefaultDataSet();
			DataContainerUtils.mapToDataContainer(data.getData(), dataSet);
			DataContainerUtils.mapToDataContainer(data.getMetaData(), dataSet.getMetaData());
			session.restore(dataSet);
        } catch (JsonGenerationException e) {
        	log.error("Failed to read stats file " + statsFile, e);
        } catch (JsonMappingException e) {
        	log.error("Failed to read stats file " + statsFile, e);
		} catch (FileNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug("No previous stats found.");
		} catch (IOException e) {
        	log.error("Failed to read stats file " + statsFile, e);
		} finally {
        	try {
        		if (is != null)
        			is.close();
        	} catch (IOException ignore) { }
        }
		
	}

	private File fileNameFor(StatsSession session) {
		// Gives <basePath>/<key name>.json; for example, key testx becomes testx.json in the base
		// directory.
		return new File(basePath, session.getKey().getName() + SESSION_FILE_EXTENSION);
	}
}
