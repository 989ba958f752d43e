/*
 * Returns the recorded history of one statistic as JSON chart data. The statistic's key and its
 * aggregation type both come from request attributes.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.StatsCollectorService;
import cz.drabevex.stajistics.ChartInfo;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsJSONResource extends ServerResource {

	private static final Logger log = LoggerFactory.getLogger(StatsJSONResource.class);

	@Get
	public JacksonRepresentation<ChartInfo> getStats(){

		ChartInfo ret = null;

		String key = (String)getRequest().getAttributes().get("key");
		String type = (String)getRequest().getAttributes().get("type");
		
		try{
			// MAX is the default and is kept for any type not matched case-insensitively; for
			// example "Avg" selects AVG, while "median" stays MAX.
			StatsCollectorService.StatsType st = StatsCollectorService.StatsType.MAX;
			if(type.equalsIgnoreCase("min"))
					st = StatsCollectorService.StatsType.MIN;
			else if(type.equalsIgnoreCase("max"))
				st = StatsCollectorService.StatsType.MAX;
			else if(type.equalsIgnoreCase("sum"))
				st = StatsCollectorService.StatsType.SUM;
			else if(type.equalsIgnoreCase("count"))
				st = StatsCollectorService.StatsType.COUNT;
			else if(type.equalsIgnoreCase("avg"))
				st = StatsCollectorService.StatsType.AVG;

			if(log.isDebugEnabled())
				log.debug("Getting stats for: " + key);

			ret = KeyShieldServiceLocator.getInstance().getStatsCollector().getHistory(key, st);
		}catch(Exception e){
			log.error("Error processing stats data for " + key + "," + type, e);
		}

		return new JacksonRepresentation<ChartInfo>(ret);

	}

}
