/*
 * Defines the API counter and timers under fixed dotted names. Each call to getMetrics builds new
 * metric objects and returns them in a read-only map, so two calls give distinct counters and
 * timers.
 */
package cz.drabevex.sso.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiGaugeSet implements MetricSet {

	public static String USERBYIP_COUNTER="api.userbyip"; 
	public static String CERT_TIMER="api.cert"; 
	public static String JSON_TIMER="api.json"; 
	
	@Override
	public Map<String, Metric> getMetrics() {
		Map<String,Metric> gauges = new HashMap<>();
		gauges.put(USERBYIP_COUNTER, new Counter());
		gauges.put(CERT_TIMER, new Timer());
		gauges.put(JSON_TIMER, new Timer());
		
		return Collections.unmodifiableMap(gauges);
	}
}
